package iu.ducret.MicrobeJ;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * A panel that is only brought up to date while it is active (see updatePanel).
 */
public abstract class PanelTree extends JPanel {

    /**
     * Stands for no selection; getComboBoxSelectedItem and getLabel return it instead of null or
     * blank text.
     */
    public static final String NONE = "*none*";
    private boolean active;

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Brings the panel up to date with its data; does nothing while inactive.
     */
    public abstract void updatePanel();

    public abstract void setParameters(Property parameters);

    /**
     * The selected item of a combo as text, NONE when nothing is selected.
     */
    public static String getComboBoxSelectedItem(JComboBox box) {
        Object item = box != null ? box.getSelectedItem() : null;
        return item != null ? item.toString() : NONE;
    }

    /**
     * The label stored for a combo item: the item text, NONE for an empty one.
     */
    public String getLabel(String item) {
        // Null and blank both give NONE; other text is trimmed, e.g. " A " gives "A".
        return (item == null || item.trim().isEmpty()) ? NONE : item.trim();
    }

    /**
     * The combo item for a stored label; the reverse of getLabel.
     */
    public Object getItem(String label) {
        // Uses the stored label as the item text, normalised as getLabel does.
        return getLabel(label);
    }

    /**
     * Sets the model of a combo and keeps its selection when the new model holds it.
     */
    public static void setComboBoxModel(JComboBox box, ComboBoxModel model) {
        // Read before setModel, since the box then shows the new model's selection.
        Object selection = box.getSelectedItem();
        box.setModel(model);
        // Without a match, the new model's own selection stays.
        if (selection != null) {
            for (int i = 0; i < model.getSize(); i++) {
                // Compared with equals, so an equal item of the new model counts as the same one.
                if (selection.equals(model.getElementAt(i))) {
                    box.setSelectedIndex(i);
                    break;
                }
            }
        }
    }

}
