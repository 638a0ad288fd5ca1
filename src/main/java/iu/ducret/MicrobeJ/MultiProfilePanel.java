/*
 * Edits a list of intensity profiles as Row panels stacked in a scroll pane, one row per profile.
 * setParameters rebuilds the rows from an array. getParameters builds each entry from the row's
 * stored Property with the current control values written over it. refreshControls pushes the
 * enabled state to every row, and each row re-reads the parent's unit. The add button appends a
 * row and the remove button drops the last one, never going below one row.
 */
package iu.ducret.MicrobeJ;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * The intensity profiles measured along each maxima: one row per profile, stored as one Property
 * of the PROFILES array with the keys ProfileParameters reads (INDEX into Boundary.PROFILE_NAME,
 * ACTIVE, THICKNESS, OFFSET, RESOLUTION, OPTIONS, PLOT, CURVATURE, WIDTH).
 */
public class MultiProfilePanel extends JPanel {

    /**
     * The maxima panel the profiles belong to.
     */
    private final ParticlePanel parent;
    /**
     * Rows in display order; row i corresponds to entry i of the arrays passed to setParameters
     * and returned by getParameters.
     */
    private final ArrayList<Row> rows = new ArrayList<>();
    private final JPanel rowPanel;
    private final JButton addButton, removeButton;
    /**
     * Whole-panel enabled state, read by every Row in refresh; kept here so rows added later pick
     * up the current state.
     */
    private boolean enabled = true;

    /**
     * One profile.
     */
    private class Row extends JPanel {

        final JCheckBox active = new JCheckBox();
        final JComboBox<String> type = new JComboBox<>(new DefaultComboBoxModel<>(Boundary.PROFILE_NAME));
        final JTextField thickness = new JTextField(4), offset = new JTextField(4), resolution = new JTextField(4);
        final JCheckBox plot = new JCheckBox("Plot"), curvature = new JCheckBox("Curvature"), width = new JCheckBox("Width");
        /**
         * Holds what set() took from the given Property, or a new empty one for null; get() builds
         * on it.
         */
        private Property stored;

        Row(Property p) {
            super(new FlowLayout(FlowLayout.LEFT, 2, 1));
            // Each field gets its own MicrobeJTextUI because that UI registers itself as the focus
            // listener of the field it is installed on.
            for (JTextField t : new JTextField[]{thickness, offset, resolution}) {
                t.setUI(new MicrobeJTextUI());
            }
            active.setUI(new MicrobeJCheckBoxUI());
            // Ticking the row or changing the type re-runs refresh, so the dependent controls
            // follow at once.
            active.addActionListener(e -> refresh());
            type.addActionListener(e -> refresh());
            add(active);
            add(type);
            thickness.setToolTipText("Thickness");
            offset.setToolTipText("Extension beyond the ends");
            resolution.setToolTipText("Resolution (0: one pixel)");
            add(thickness);
            add(offset);
            add(resolution);
            add(plot);
            add(curvature);
            add(width);
            set(p);
        }

        /**
         * An INDEX outside the names of Boundary.PROFILE_NAME falls back to the first type; for
         * example, INDEX -1 selects index 0.
         */
        final void set(Property parameters) {
            // A null Property gives the defaults below: active, thickness 20, offset 0, resolution
            // 0, and plot, curvature and width off.
            stored = parameters != null ? parameters.duplicate() : new Property();
            int index = stored.getI("INDEX", 0);
            type.setSelectedIndex(index >= 0 && index < Boundary.PROFILE_NAME.length ? index : 0);
            active.setSelected(stored.getB("ACTIVE", true));
            thickness.setText(stored.getS("THICKNESS", "20"));
            offset.setText(stored.getS("OFFSET", "0"));
            resolution.setText(stored.getS("RESOLUTION", "0"));
            plot.setSelected(stored.getB("PLOT", false));
            curvature.setSelected(stored.getB("CURVATURE", false));
            width.setSelected(stored.getB("WIDTH", false));
        }

        /**
         * Keys without a control (PLOT_MODE, CURVATURE_DELTA...) are kept as they were read.
         */
        Property get() {
            Property p = stored.duplicate();
            p.set("INDEX", type.getSelectedIndex());
            p.set("ACTIVE", active.isSelected());
            p.set("THICKNESS", Property.toDouble(thickness.getText().trim()));
            p.set("OFFSET", Property.toDouble(offset.getText().trim()));
            p.set("RESOLUTION", Property.toDouble(resolution.getText().trim()));
            // OPTIONS is true when any of plot, curvature or width is ticked.
            p.set("OPTIONS", plot.isSelected() || curvature.isSelected() || width.isSelected());
            p.set("PLOT", plot.isSelected());
            p.set("CURVATURE", curvature.isSelected());
            p.set("WIDTH", width.isSelected());
            return p;
        }

        /**
         * Width is only measured along the straight (index 2) profile.
         */
        void refresh() {
            // Row controls are editable only when the panel is enabled and the row is active. The
            // active box itself follows only the panel state, so a switched-off row can be
            // switched back on.
            boolean on = enabled && active.isSelected();
            active.setEnabled(enabled);
            for (javax.swing.JComponent c : new javax.swing.JComponent[]{type, thickness, offset, resolution, plot, curvature}) {
                c.setEnabled(on);
            }
            // The width box keeps its ticked state when disabled, and get() still writes that
            // state.
            width.setEnabled(on && type.getSelectedIndex() == 2);
            // The unit is read from the parent panel on every refresh, so the tooltips show its
            // current unit each time refreshControls runs.
            String unit = parent.getUnit();
            thickness.setToolTipText("Thickness [" + unit + "]");
            offset.setToolTipText("Extension beyond the ends [" + unit + "]");
        }
    }

    public MultiProfilePanel(ParticlePanel parent) {
        super(new BorderLayout());
        this.parent = parent;
        rowPanel = new JPanel();
        rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.Y_AXIS));
        addButton = new JButton("+");
        addButton.setToolTipText("Adds a profile");
        addButton.addActionListener(e -> addRow(null));
        removeButton = new JButton("-");
        removeButton.setToolTipText("Removes the last profile");
        removeButton.addActionListener(e -> removeLastRow());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        buttons.add(addButton);
        buttons.add(removeButton);
        add(buttons, BorderLayout.NORTH);
        add(new JScrollPane(rowPanel), BorderLayout.CENTER);
        // Starts with one default row, the same result setParameters gives for a null or empty
        // array.
        setParameters(new Property[1]);
    }

    private void addRow(Property p) {
        Row row = new Row(p);
        rows.add(row);
        rowPanel.add(row);
        // Refreshing the whole panel applies the current enabled state to the new row and
        // re-enables the remove button once there are two rows.
        refreshControls(enabled);
    }

    private void removeLastRow() {
        // The single remaining row is never removed, so getParameters always returns at least one
        // entry.
        if (rows.size() > 1) {
            rowPanel.remove(rows.remove(rows.size() - 1));
            refreshControls(enabled);
        }
    }

    /**
     * One row per entry, a null entry giving the default profile; at least one row is kept.
     */
    public void setParameters(Property[] parameters) {
        // Old rows are dropped and rebuilt, so edits not yet read through getParameters are lost.
        rows.clear();
        rowPanel.removeAll();
        // A null or empty array becomes a single null entry, which gives one row of defaults.
        Property[] ps = (parameters != null && parameters.length > 0) ? parameters : new Property[1];
        for (Property p : ps) {
            addRow(p);
        }
    }

    public Property[] getParameters() {
        Property[] ps = new Property[rows.size()];
        for (int i = 0; i < ps.length; i++) {
            ps[i] = rows.get(i).get();
        }
        return ps;
    }

    public void refreshControls(boolean enabled) {
        this.enabled = enabled;
        for (Row row : rows) {
            row.refresh();
        }
        addButton.setEnabled(enabled);
        // Disabled at one row, matching the guard in removeLastRow.
        removeButton.setEnabled(enabled && rows.size() > 1);
        // Rows may have been added or removed, so the box layout must be recomputed and redrawn.
        rowPanel.revalidate();
        rowPanel.repaint();
    }
}
