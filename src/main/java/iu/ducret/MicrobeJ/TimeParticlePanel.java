/*
 * A Swing panel that edits one particle kind's tracking settings. setParameters copies the
 * incoming Property (or its TRACKING entry) into stored and fills the controls and the two
 * sub-panels from that copy. getParameters starts from stored, writes every control over it, and
 * then lets the sub-panels write their own keys. Each checkbox change and each setEnabled call
 * runs refreshControls, which enables controls in a chain: tracking enabled, then options, then
 * correction, and separately analysis, then displacement and flags. close() makes the shown values
 * the kept settings.
 */
package iu.ducret.MicrobeJ;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The tracking settings of a kind of particle, stored as the TRACKING Property that
 * TrackingParameters reads: the linking (mode, distance range, moving threshold, time
 * resolution), the corrections, the analyses (motion, displacement types, flags, lineage) and the
 * trajectory colour. Keys without a control here are kept as they were set.
 */
public class TimeParticlePanel extends ParameterPanel {

    /**
     * The selected index is saved as TRACKING_MODE. Index 0 is the only mode that allows division,
     * and getSettingsTreeNode reads labels from this array too.
     */
    public static final String[] TRACKING_MODE_NAME = {"All particles", "By motion type"};
    private final ParameterPanel parent;
    /**
     * A private copy of the last settings. It carries every key that has no control here back into
     * getParameters, and close() replaces it.
     */
    private Property stored = new Property();
    /**
     * active and associationActive remember the last arguments of refreshControls(boolean,
     * boolean) so the no-argument refresh can reuse them. trackingEnabled mirrors ACTIVE and has
     * no checkbox of its own.
     */
    private boolean active = true, associationActive, trackingEnabled;
    private final JComboBox<String> mode;
    private final JTextField distance, movingThreshold, timeResolution, correctionDelta, correctionDistance;
    private final JCheckBox options, correction, division, analysis, motion, displacement, flags, lineage, relativeFilter;
    private final ColorSelector trajectoryColor;
    private final JLabel frames;
    private final TypeDisplacementPanel displacementPanel;
    private final CategoryPanel flagPanel;

    public TimeParticlePanel(ParameterPanel parent) {
        setLayout(new BorderLayout());
        this.parent = parent;
        mode = new JComboBox<>(new DefaultComboBoxModel<>(TRACKING_MODE_NAME));
        distance = new JTextField(8);
        movingThreshold = new JTextField(5);
        timeResolution = new JTextField(5);
        correctionDelta = new JTextField(4);
        correctionDistance = new JTextField(5);
        for (JTextField t : new JTextField[]{distance, movingThreshold, timeResolution, correctionDelta, correctionDistance}) {
            t.setUI(new MicrobeJTextUI());
        }
        options = new JCheckBox("Options");
        correction = new JCheckBox("Gap closing");
        division = new JCheckBox("Division");
        analysis = new JCheckBox("Analysis");
        motion = new JCheckBox("Motion");
        displacement = new JCheckBox("Displacement types");
        flags = new JCheckBox("Flags");
        lineage = new JCheckBox("Lineage");
        relativeFilter = new JCheckBox("Relative to parent");
        for (JCheckBox c : new JCheckBox[]{options, correction, division, analysis, motion, displacement, flags, lineage, relativeFilter}) {
            c.setUI(new MicrobeJCheckBoxUI());
            // Every checkbox re-runs the enabling logic, because options, correction, analysis,
            // displacement and flags each gate other controls.
            c.addActionListener(e -> refreshControls());
        }
        JButton bColor = new JButton();
        trajectoryColor = new ColorSelector(bColor);
        frames = new JLabel();
        JPanel main = new JPanel();
        addRow(main, 0, "Mode:", mode, frames);
        addRow(main, 1, "Distance:", distance);
        addRow(main, 2, "Moving min.:", movingThreshold);
        addRow(main, 3, "Frames/s:", timeResolution);
        addRow(main, 4, "", options, relativeFilter);
        addRow(main, 5, "", correction, correctionDelta, correctionDistance);
        addRow(main, 6, "", division);
        addRow(main, 7, "", analysis, motion, lineage);
        addRow(main, 8, "", displacement, flags);
        addRow(main, 9, "Trajectory:", bColor);
        displacementPanel = new TypeDisplacementPanel(this);
        flagPanel = new CategoryPanel(this, "TIMEFLAG", "OCCURENCE", false);
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Tracking", main);
        tabs.addTab("Displacement", displacementPanel);
        tabs.addTab("Flags", flagPanel);
        add(tabs, BorderLayout.CENTER);
        // Loading an empty Property sets the defaults: ACTIVE false (so every control starts
        // disabled), 1 frame/s, a gap-closing delta of 2, and a range shown from 0 to max.
        setParameters(new Property());
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the flag is stored and the controls refreshed; super.setEnabled is not called, so
        // the JPanel keeps its own enabled state. The parent is refreshed so it can show whether
        // tracking is on.
        trackingEnabled = enabled;
        refreshControls();
        if (parent != null) {
            parent.refreshControls();
        }
    }

    /**
     * Whether tracking is switched on (the ACTIVE key).
     */
    @Override
    public boolean isEnabled() {
        return trackingEnabled;
    }

    /**
     * Shows the number of frames of the image, the time points to track.
     */
    public void setImage(ImPlus image) {
        frames.setText(image != null ? image.getNFrames() + " frame(s)" : "");
    }

    /**
     * A Property that holds the tracking settings under TRACKING (the whole settings of a list of
     * particles) is read through that entry.
     */
    private static Property getTracking(Property parameters) {
        Object o = parameters != null ? parameters.get("TRACKING") : null;
        // For example, a Property with a TRACKING Property entry t gives t, a Property without one
        // gives itself, and null gives null.
        return o instanceof Property ? (Property) o : parameters;
    }

    @Override
    public void setParameters(Property parameters) {
        Property tracking = getTracking(parameters);
        // Working on a duplicate means later edits in the panel never reach the caller's Property
        // until getParameters writes them.
        stored = tracking != null ? tracking.duplicate() : new Property();
        Property p = stored;
        trackingEnabled = p.getB("ACTIVE", false);
        // An out-of-range stored mode is clamped: 5 shows index 1, and -1 shows index 0.
        mode.setSelectedIndex(Math.max(0, Math.min(TRACKING_MODE_NAME.length - 1, p.getI("TRACKING_MODE", 0))));
        distance.setText(p.getRange("DIST_MIN", "DIST_MAX", "0", "max"));
        movingThreshold.setText(p.getS("DIST_MOVING_THRESHOLD", ""));
        timeResolution.setText(p.getS("TIME_RESOLUTION", "1"));
        options.setSelected(p.getB("TIME_OPTIONS", false));
        relativeFilter.setSelected(p.getB("RELATIVE_FILTER", true));
        // Gap closing shows as checked only when TIME_MODIFICATION and TIME_CORRECTION are both
        // true. writeParameters sets TIME_MODIFICATION to correction OR division, so a round trip
        // keeps the three keys consistent.
        correction.setSelected(p.getB("TIME_MODIFICATION", false) && p.getB("TIME_CORRECTION", false));
        correctionDelta.setText(p.getS("TIME_CORRECTION_DELTA", "2"));
        correctionDistance.setText(p.getS("TIME_CORRECTION_DISTANCE", ""));
        division.setSelected(p.getB("TIME_MODIFICATION", false) && p.getB("TIME_DIVISION", false));
        analysis.setSelected(p.getB("TIME_ANALYSIS", false));
        motion.setSelected(p.getB("MOTION_DESCRIPTORS", false));
        displacement.setSelected(p.getB("TYPE_DISPLACEMENT", false));
        flags.setSelected(p.getB("TIMEFLAG", false));
        lineage.setSelected(p.getB("LINEAGE", false));
        // An inactive trajectory colour is shown as MJ.TRANSPARENT rather than as the yellow
        // default.
        trajectoryColor.setColor(p.isColorActive("TRAJECTORY_COLOR", false) ? p.getC("TRAJECTORY_COLOR", Color.yellow) : MJ.TRANSPARENT);
        // Both sub-panels read the same copy, so they see the keys that this panel ignores.
        displacementPanel.setParameters(p);
        flagPanel.setParameters(p);
        refreshControls();
    }

    /**
     * Writes the tracking settings into parameters, or into its TRACKING entry when it has one
     * (that entry is then set again, so that the owner sees the change).
     */
    @Override
    public Property getParameters(Property parameters) {
        Property target = parameters != null ? parameters : new Property();
        Property tracking = getTracking(target);
        // The two differ only when target holds a TRACKING Property. The new values go into a
        // duplicate that replaces the entry, so the object previously stored there is not changed
        // in place.
        if (tracking != target) {
            Property p = writeParameters(tracking.duplicate());
            target.set("TRACKING", p);
            return target;
        }
        return writeParameters(target);
    }

    private Property writeParameters(Property p) {
        // Stored keys go in first and the control values are set afterwards, so keys without a
        // control keep their loaded values.
        p.add(stored, false);
        p.set("ACTIVE", trackingEnabled);
        p.set("TRACKING_MODE", mode.getSelectedIndex());
        p.setRange("DIST_MIN", "DIST_MAX", distance.getText().trim());
        setNumber(p, "DIST_MOVING_THRESHOLD", movingThreshold);
        setNumber(p, "TIME_RESOLUTION", timeResolution);
        p.set("TIME_OPTIONS", options.isSelected());
        p.set("RELATIVE_FILTER", relativeFilter.isSelected());
        // The shared master flag is on when either gap closing or division is checked.
        p.set("TIME_MODIFICATION", correction.isSelected() || division.isSelected());
        p.set("TIME_CORRECTION", correction.isSelected());
        p.set("TIME_CORRECTION_DELTA", Property.toInt(correctionDelta.getText().trim()));
        setNumber(p, "TIME_CORRECTION_DISTANCE", correctionDistance);
        p.set("TIME_DIVISION", division.isSelected());
        p.set("TIME_ANALYSIS", analysis.isSelected());
        p.set("MOTION_DESCRIPTORS", motion.isSelected());
        p.set("TYPE_DISPLACEMENT", displacement.isSelected());
        p.set("TIMEFLAG", flags.isSelected());
        p.set("LINEAGE", lineage.isSelected());
        p.set("TRAJECTORY_COLOR", trajectoryColor.getColor());
        // The sub-panels write last, so any key they also write overrides the values set above.
        displacementPanel.getParameters(p);
        flagPanel.getParameters(p);
        return p;
    }

    /**
     * An empty field removes the key, so that the reader's default (NaN: no limit) applies.
     */
    private static void setNumber(Property p, String key, JTextField field) {
        String text = field.getText().trim();
        // For example, clearing "Moving min." removes DIST_MOVING_THRESHOLD rather than storing a
        // number.
        if (text.isEmpty()) {
            p.remove(key);
        } else {
            p.set(key, Property.toDouble(text));
        }
    }

    @Override
    public void refreshControls() {
        refreshControls(active, associationActive);
    }

    /**
     * active: the panel of the particles is usable; associationActive: their parent particles are
     * detected, so that the filter relative to the parent applies.
     */
    public void refreshControls(boolean active, boolean associationActive) {
        this.active = active;
        this.associationActive = associationActive;
        // Example: with active and trackingEnabled true and Options unchecked, mode, distance,
        // analysis and colour are enabled, while relative filter, gap closing and division stay
        // disabled.
        boolean on = active && trackingEnabled;
        mode.setEnabled(on);
        distance.setEnabled(on);
        movingThreshold.setEnabled(on);
        timeResolution.setEnabled(on);
        options.setEnabled(on);
        boolean opt = on && options.isSelected();
        // The relative filter also needs associationActive, that is, detected parent particles.
        relativeFilter.setEnabled(opt && associationActive);
        correction.setEnabled(opt);
        correctionDelta.setEnabled(opt && correction.isSelected());
        correctionDistance.setEnabled(opt && correction.isSelected());
        // Division is offered only in mode 0, "All particles".
        division.setEnabled(opt && mode.getSelectedIndex() == 0);
        analysis.setEnabled(on);
        boolean an = on && analysis.isSelected();
        motion.setEnabled(an);
        displacement.setEnabled(an);
        flags.setEnabled(an);
        lineage.setEnabled(an);
        trajectoryColor.setEnabled(on);
        // Each sub-panel is enabled only when Analysis and its own checkbox are both on.
        displacementPanel.refreshControls(an && displacement.isSelected());
        flagPanel.refreshControls(an && flags.isSelected());
    }

    @Override
    public void updateColor(Color color) {
        trajectoryColor.setColor(color);
    }

    /**
     * Called when the window of the panel closes: the values shown become the kept settings and
     * the owner redraws its tracking state.
     */
    public void close() {
        // A fresh Property has no TRACKING entry, so getParameters writes straight into it. stored
        // then holds the current control values together with any kept keys.
        stored = getParameters(new Property());
        if (parent != null) {
            parent.refreshControls();
        }
    }

    /**
     * The summary of a TRACKING Property, as shown in the settings tree.
     */
    public static DefaultMutableTreeNode getSettingsTreeNode(Property tracking) {
        int m = tracking.getI("TRACKING_MODE", 0);
        // The mode index is clamped as in setParameters, so a bad TRACKING_MODE cannot throw
        // ArrayIndexOutOfBoundsException.
        IconNode node = new IconNode("Tracking : " + TRACKING_MODE_NAME[Math.max(0, Math.min(TRACKING_MODE_NAME.length - 1, m))], MJ.getIcon("tracking_mini"));
        node.add(new IconNode("Distance : " + tracking.getRange("DIST_MIN", "DIST_MAX", "0", "max"), MJ.getIcon("setting")));
        // keys and names are matched by index, and only keys that are true get a child node.
        // TIME_CORRECTION is read on its own here, without checking TIME_MODIFICATION.
        String[] keys = {"TIME_CORRECTION", "TIME_DIVISION", "MOTION_DESCRIPTORS", "TYPE_DISPLACEMENT", "TIMEFLAG", "LINEAGE"};
        String[] names = {"Gap closing", "Division", "Motion", "Displacement types", "Flags", "Lineage"};
        for (int i = 0; i < keys.length; i++) {
            if (tracking.getB(keys[i], false)) {
                node.add(new IconNode(names[i], MJ.getIcon("active")));
            }
        }
        return node;
    }
}
