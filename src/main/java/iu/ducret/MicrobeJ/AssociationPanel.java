/*
 * Edits the association settings of one maxima panel as a Property: setParameters fills the
 * controls from the keys, with a default for each missing one, and getParameters writes them back
 * trimmed and converted. Every checkbox calls refreshControls, which enables each dependent
 * control only when its inside or outside mode is ticked and the panel is enabled. The parent
 * combo always has "Bacteria" at index 0 followed by the other panels, and both setListParent and
 * setParameters rebuild it while keeping a valid selection. getSettingsTreeNode summarises the
 * same keys from a Property alone, without a panel.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * How the particles of a maxima panel are associated with parent particles (the bacteria, index
 * 0, or the maxima of another panel): inside the parent within a tolerance, and/or outside up to a
 * distance and within an angle range, each with an optional criteria, plus the outputs of the
 * association. The keys are those AssociationParameter reads; whether association can be used at
 * all (ASSOCIATION) is decided by the maxima panel.
 */
public class AssociationPanel extends ParameterPanel {

    private final JComboBox<String> parentList;
    private final JCheckBox inside, insideExclusive, outside, outsideExclusive, filter, location, distance, localisation, resultList;
    private final JTextField insideTolerance, insideCriteria, outsideDistance, outsideAngle, outsideCriteria, maxCount;
    private final JLabel insideLabel, outsideLabel;
    /**
     * Last flag given to refreshControls(boolean); the no-argument refreshControls reuses it, and
     * isActive requires it, so a disabled panel reports inactive even with Inside or Outside
     * ticked.
     */
    private boolean enabled = true;

    public AssociationPanel() {
        parentList = new JComboBox<>(new DefaultComboBoxModel<>(new String[]{"Bacteria"}));
        inside = new JCheckBox("Inside");
        insideExclusive = new JCheckBox("Exclusive");
        outside = new JCheckBox("Outside");
        outsideExclusive = new JCheckBox("Exclusive");
        filter = new JCheckBox("Max count");
        location = new JCheckBox("Location");
        distance = new JCheckBox("Distance");
        localisation = new JCheckBox("Localization");
        resultList = new JCheckBox("Result list");
        insideTolerance = new JTextField(5);
        insideCriteria = new JTextField(10);
        outsideDistance = new JTextField(5);
        outsideAngle = new JTextField(6);
        outsideCriteria = new JTextField(10);
        maxCount = new JTextField(4);
        for (JTextField t : new JTextField[]{insideTolerance, insideCriteria, outsideDistance, outsideAngle, outsideCriteria, maxCount}) {
            t.setUI(new MicrobeJTextUI());
        }
        for (JCheckBox c : new JCheckBox[]{inside, insideExclusive, outside, outsideExclusive, filter, location, distance, localisation, resultList}) {
            c.setUI(new MicrobeJCheckBoxUI());
            // Ticking any box re-runs refreshControls at once, so the fields that depend on it
            // follow without waiting for the next setParameters.
            c.addActionListener(e -> refreshControls());
        }
        insideLabel = new JLabel();
        outsideLabel = new JLabel();
        insideCriteria.setToolTipText("Criteria on the parent");
        outsideCriteria.setToolTipText("Criteria on the parent");
        outsideAngle.setToolTipText("Angle range in degrees, e.g. 0-180");
        // The inside and outside labels are fields rather than fixed text so that setUnits and
        // updateColor can change them after the rows are built.
        addRow(this, 0, "Parent:", parentList);
        addRow(this, 1, "", inside, insideLabel, insideTolerance, insideExclusive);
        addRow(this, 2, "", new JLabel("Criteria:"), insideCriteria);
        addRow(this, 3, "", outside, outsideLabel, outsideDistance, outsideExclusive);
        addRow(this, 4, "", new JLabel("Angle:"), outsideAngle, outsideCriteria);
        addRow(this, 5, "", filter, maxCount);
        addRow(this, 6, "", location, distance, localisation, resultList);
        setUnits("pixel");
        // Loading an empty Property puts every control at its default (tolerance and distance "0",
        // max count "1", Location and inside Exclusive ticked) and sets the enabled states.
        setParameters(new Property());
    }

    public void setUnits(String unit) {
        insideLabel.setText("Tol. [" + unit + "]:");
        outsideLabel.setText("Dist. [" + unit + "]:");
    }

    /**
     * Lists the possible parents: the first panel (the bacteria) then the other panels, by name.
     */
    public void setListParent(ParameterPanel[] panels) {
        // The previous selection is kept only if it still exists; for example with index 3
        // selected and two panels, the list becomes ["Bacteria", name of panel 1] and the
        // selection falls back to 0.
        int index = parentList.getSelectedIndex();
        // At least one slot, so an empty array still gives the "Bacteria" entry; panels[0] is
        // never read, and a null or unnamed panel is listed as "Maxima i".
        String[] names = new String[Math.max(1, panels.length)];
        names[0] = "Bacteria";
        for (int i = 1; i < panels.length; i++) {
            names[i] = panels[i] != null && panels[i].getName() != null ? panels[i].getName() : "Maxima " + i;
        }
        parentList.setModel(new DefaultComboBoxModel<>(names));
        parentList.setSelectedIndex(index >= 0 && index < names.length ? index : 0);
    }

    /**
     * The index of the parent among the listed panels, 0 for the bacteria.
     */
    public int getAssciationIndex() {
        // This is the value getParameters stores as ASSOCIATION_INDEX, so it counts positions in
        // the combo list, with the bacteria at 0.
        return parentList.getSelectedIndex();
    }

    /**
     * Whether the panel is enabled and asks for an association, inside or outside the parent.
     */
    public boolean isActive() {
        return enabled && (inside.isSelected() || outside.isSelected());
    }

    @Override
    public void setParameters(Property parameters) {
        Property p = parameters != null ? parameters : new Property();
        int index = p.getI("ASSOCIATION_INDEX", 0);
        // A stored index beyond the current list grows it with placeholder names, keeping those
        // already present, so the saved parent stays selectable before setListParent supplies the
        // real names; for example ["Bacteria"] with index 2 becomes ["Bacteria", "Maxima 1",
        // "Maxima 2"].
        if (index >= parentList.getItemCount()) {
            String[] names = new String[index + 1];
            names[0] = "Bacteria";
            for (int i = 1; i <= index; i++) {
                names[i] = i < parentList.getItemCount() ? parentList.getItemAt(i) : "Maxima " + i;
            }
            parentList.setModel(new DefaultComboBoxModel<>(names));
        }
        // A negative stored index selects the bacteria.
        parentList.setSelectedIndex(Math.max(0, index));
        inside.setSelected(p.getB("INSIDE_ASSOCIATION", false));
        insideTolerance.setText(p.getS("INSIDE_TOLERANCE", "0"));
        insideCriteria.setText(p.getS("INSIDE_CRITERIUM", ""));
        insideExclusive.setSelected(p.getB("INSIDE_EXCLUSIVE", true));
        outside.setSelected(p.getB("OUTSIDE_ASSOCIATION", false));
        outsideDistance.setText(p.getS("OUTSIDE_DISTMAX", "0"));
        outsideAngle.setText(p.getRange("OUTSIDE_ANGLE_MIN", "OUTSIDE_ANGLE_MAX", "0", "180"));
        outsideCriteria.setText(p.getS("OUTSIDE_CRITERIUM", ""));
        outsideExclusive.setSelected(p.getB("OUTSIDE_EXCLUSIVE", false));
        filter.setSelected(p.getB("FILTER_ASSOCIATION", false));
        maxCount.setText(p.getS("NB_MAX_ASSOCIATION", "1"));
        location.setSelected(p.getB("ASSOCIATION_LOCATION", true));
        distance.setSelected(p.getB("ASSOCIATION_DISTANCE", false));
        localisation.setSelected(p.getB("LOCALISATION", false));
        resultList.setSelected(p.getB("ASSOCIATION_RESULT_LIST", false));
        // JCheckBox.setSelected fires no ActionEvent, so the listeners added in the constructor do
        // not run here and the enabled states must be refreshed explicitly.
        refreshControls();
    }

    @Override
    public Property getParameters(Property parameters) {
        parameters.set("ASSOCIATION_INDEX", getAssciationIndex());
        parameters.set("INSIDE_ASSOCIATION", inside.isSelected());
        parameters.set("INSIDE_TOLERANCE", Property.toDouble(insideTolerance.getText().trim()));
        parameters.set("INSIDE_CRITERIUM", insideCriteria.getText().trim());
        parameters.set("INSIDE_EXCLUSIVE", insideExclusive.isSelected());
        parameters.set("OUTSIDE_ASSOCIATION", outside.isSelected());
        parameters.set("OUTSIDE_DISTMAX", Property.toDouble(outsideDistance.getText().trim()));
        parameters.setRange("OUTSIDE_ANGLE_MIN", "OUTSIDE_ANGLE_MAX", outsideAngle.getText().trim());
        parameters.set("OUTSIDE_CRITERIUM", outsideCriteria.getText().trim());
        parameters.set("OUTSIDE_EXCLUSIVE", outsideExclusive.isSelected());
        parameters.set("FILTER_ASSOCIATION", filter.isSelected());
        parameters.set("NB_MAX_ASSOCIATION", Property.toInt(maxCount.getText().trim()));
        parameters.set("ASSOCIATION_LOCATION", location.isSelected());
        parameters.set("ASSOCIATION_DISTANCE", distance.isSelected());
        parameters.set("LOCALISATION", localisation.isSelected());
        parameters.set("ASSOCIATION_RESULT_LIST", resultList.isSelected());
        return parameters;
    }

    @Override
    public void refreshControls() {
        refreshControls(enabled);
    }

    public void refreshControls(boolean enabled) {
        // Stored before anything else so that later no-argument refreshes, and isActive, see the
        // same flag.
        this.enabled = enabled;
        parentList.setEnabled(enabled);
        inside.setEnabled(enabled);
        outside.setEnabled(enabled);
        // For example, when enabled with only Outside ticked and Max count unticked, the distance,
        // angle, criteria, outside Exclusive, Max count and output boxes are enabled, while the
        // inside fields and the count field stay disabled.
        boolean in = enabled && inside.isSelected();
        boolean out = enabled && outside.isSelected();
        insideTolerance.setEnabled(in);
        insideCriteria.setEnabled(in);
        insideExclusive.setEnabled(in);
        outsideDistance.setEnabled(out);
        outsideAngle.setEnabled(out);
        outsideCriteria.setEnabled(out);
        outsideExclusive.setEnabled(out);
        boolean any = in || out;
        filter.setEnabled(any);
        // The count field needs both a chosen mode and the Max count box.
        maxCount.setEnabled(any && filter.isSelected());
        location.setEnabled(any);
        distance.setEnabled(any);
        localisation.setEnabled(any);
        resultList.setEnabled(any);
    }

    /**
     * Shows the colour of the maxima on the inside and outside rows.
     */
    @Override
    public void updateColor(Color color) {
        // The colour goes only on the tolerance and distance labels, not on the checkboxes or
        // fields.
        insideLabel.setForeground(color);
        outsideLabel.setForeground(color);
    }

    /**
     * The summary of the association settings of a maxima, as shown in the settings tree.
     */
    public static DefaultMutableTreeNode getSettingsTreeNode(Property settings) {
        int index = settings.getI("ASSOCIATION_INDEX", 0);
        // The title names any parent but the bacteria as "Maxima n" from the stored index, not by
        // the panel's own name.
        IconNode node = new IconNode("Association : " + (index == 0 ? "Bacteria" : "Maxima " + index), MJ.getIcon("setting"));
        // The defaults here match those used by setParameters, so the summary agrees with what the
        // panel would show for the same settings.
        if (settings.getB("INSIDE_ASSOCIATION", false)) {
            node.add(new IconNode("Inside (tol. " + settings.getS("INSIDE_TOLERANCE", "0") + ")", MJ.getIcon("active")));
        }
        if (settings.getB("OUTSIDE_ASSOCIATION", false)) {
            // The angle is shown through the same getRange call that setParameters uses to fill
            // the angle field.
            node.add(new IconNode("Outside (dist. " + settings.getS("OUTSIDE_DISTMAX", "0") + ", angle "
                    + settings.getRange("OUTSIDE_ANGLE_MIN", "OUTSIDE_ANGLE_MAX", "0", "180") + ")", MJ.getIcon("active")));
        }
        // The count is listed whenever FILTER_ASSOCIATION is set, even though the panel only
        // enables the field when a mode is also ticked.
        if (settings.getB("FILTER_ASSOCIATION", false)) {
            node.add(new IconNode("Max count : " + settings.getS("NB_MAX_ASSOCIATION", "1"), MJ.getIcon("active")));
        }
        return node;
    }
}
