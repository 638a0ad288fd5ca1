package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A settings panel: it shows the values of a Property in its controls and writes them back.
 * getParameters(Property) lays the panel's values over the given Property, so keys the panel does
 * not own are kept.
 */
public abstract class ParameterPanel extends JPanel {

    public abstract void setParameters(Property parameters);

    public abstract Property getParameters(Property parameters);

    public Property getParameters() {
        // Starts from an empty Property, so only the panel's own keys come back.
        return getParameters(new Property());
    }

    /**
     * The settings used to test the panel on an image, by default the current ones.
     */
    public Property getTestParameters() {
        return getParameters();
    }

    public abstract void refreshControls();

    /**
     * Called by a sub-panel (category, type) whose main colour was changed by the user.
     */
    public abstract void updateColor(Color color);

    /**
     * Lays a labelled row of controls at the given row of a GridBagLayout panel.
     */
    public static void addRow(JPanel panel, int row, String label, JComponent... components) {
        // The layout is switched only when needed, so rows already added keep their constraints.
        if (!(panel.getLayout() instanceof GridBagLayout)) {
            panel.setLayout(new GridBagLayout());
        }
        // One constraints object is reused for every cell; GridBagLayout copies it on each add.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(1, 3, 1, 3);
        c.anchor = GridBagConstraints.WEST;
        c.gridy = row;
        c.gridx = 0;
        // The label sits in column 0 and each component in the next column, e.g. two components
        // fill columns 1 and 2.
        panel.add(new JLabel(label), c);
        for (JComponent component : components) {
            c.gridx++;
            // Only the components stretch across their cell; the label keeps its size.
            c.fill = GridBagConstraints.HORIZONTAL;
            panel.add(component, c);
        }
    }
}
