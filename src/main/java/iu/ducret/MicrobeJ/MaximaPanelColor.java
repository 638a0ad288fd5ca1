/*
 * A settings panel for how maxima are drawn: four colour buttons, three text fields and two combo
 * boxes that setParameters fills from a Property and getParameters writes back under the same
 * keys. Point and boundary colour changes go to the parent MaximaPanel through selectColor, and
 * the parent pushes its own choices back through setMainColor. The updating flag stops those
 * pushed colours from being sent back again.
 */
package iu.ducret.MicrobeJ;

import ij.gui.PointRoi;

import java.awt.Color;
import java.awt.Font;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * The overlay colours of a maxima (see Display): point and boundary colours, which the maxima
 * panel shares, the label and the point style. A transparent colour means "not drawn".
 */
public class MaximaPanelColor extends ParameterPanel implements ColorSelectorListener {

    private final MaximaPanel parent;
    private final ColorSelector point, boundary, label, rejected;
    private final JTextField labelText, labelOffset, thickness;
    private final JComboBox<String> pointType, pointSize;
    /**
     * True only while setMainColor sets the two selectors, so that the selectColor events they
     * fire are not forwarded to the parent.
     */
    private boolean updating;

    public MaximaPanelColor(MaximaPanel parent) {
        this.parent = parent;
        JButton bPoint = new JButton(), bBoundary = new JButton(), bLabel = new JButton(), bRejected = new JButton();
        point = new ColorSelector(bPoint);
        boundary = new ColorSelector(bBoundary);
        label = new ColorSelector(bLabel);
        rejected = new ColorSelector(bRejected);
        // Only point and boundary notify this panel; label and rejected colours are read only when
        // getParameters runs.
        point.addColorSelectorListener(this);
        boundary.addColorSelectorListener(this);
        labelText = new JTextField(10);
        labelOffset = new JTextField(4);
        thickness = new JTextField(4);
        pointType = new JComboBox<>(new DefaultComboBoxModel<>(PointRoi.types));
        pointSize = new JComboBox<>(new DefaultComboBoxModel<>(PointRoi.sizes));
        for (JTextField t : new JTextField[]{labelText, labelOffset, thickness}) {
            t.setUI(new MicrobeJTextUI());
            t.setFont(new Font("Tahoma", Font.PLAIN, 11));
        }
        addRow(this, 0, "Point:", bPoint, pointType, pointSize);
        addRow(this, 1, "Boundary:", bBoundary, thickness);
        addRow(this, 2, "Label:", bLabel, labelText, labelOffset);
        addRow(this, 3, "Rejected:", bRejected);
        // Loading an empty Property puts every control at its default, so getParameters gives
        // complete settings before any are loaded.
        setParameters(new Property());
    }

    /**
     * A point or boundary colour picked here is passed to the maxima panel, which keeps its own
     * selectors in step.
     */
    @Override
    public void selectColor(Color color) {
        // Both colours are always sent together, whichever selector changed.
        if (!updating) {
            parent.updateColor(point.getColor(), boundary.getColor());
        }
    }

    @Override
    public void updateColor(Color color) {
        // Only the boundary selector follows this colour; the point colour is left as it is.
        boundary.setColor(color);
    }

    public void setMainColor(Color pointColor, Color boundaryColor) {
        updating = true;
        point.setColor(pointColor);
        boundary.setColor(boundaryColor);
        updating = false;
    }

    @Override
    public void setParameters(Property parameters) {
        Property p = parameters != null ? parameters : new Property();
        setMainColor(p.getC("COLOR_ACCESSORY", Color.orange), p.getC("COLOR_BOUNDARY", Color.cyan));
        label.setColor(p.getC("LABEL_COLOR", Color.green));
        labelText.setText(p.getS("LABEL", ""));
        labelOffset.setText(p.getS("LABEL_OFFSET", "2"));
        thickness.setText(p.getS("COLOR_BOUNDARY_THICKNESS", "0"));
        rejected.setColor(p.getC("REJECTED", Color.pink));
        // The stored index is clamped into the list, because setSelectedIndex throws for an index
        // past the end: with four types, a stored 9 selects index 3 and -2 selects 0.
        pointType.setSelectedIndex(Math.max(0, Math.min(PointRoi.types.length - 1, p.getI("POINT_TYPE", 1))));
        pointSize.setSelectedIndex(Math.max(0, Math.min(PointRoi.sizes.length - 1, p.getI("POINT_SIZE", 1))));
    }

    @Override
    public Property getParameters(Property parameters) {
        parameters.set("COLOR_ACCESSORY", point.getColor());
        parameters.set("COLOR_BOUNDARY", boundary.getColor());
        parameters.set("LABEL_COLOR", label.getColor());
        parameters.set("LABEL", labelText.getText().trim());
        parameters.set("LABEL_OFFSET", Property.toInt(labelOffset.getText().trim()));
        parameters.set("COLOR_BOUNDARY_THICKNESS", Property.toDouble(thickness.getText().trim()));
        parameters.set("REJECTED", rejected.getColor());
        parameters.set("POINT_TYPE", pointType.getSelectedIndex());
        parameters.set("POINT_SIZE", pointSize.getSelectedIndex());
        return parameters;
    }

    @Override
    public void refreshControls() {
        // Uses the panel's own enabled state.
        refreshControls(isEnabled());
    }

    public void refreshControls(boolean enabled) {
        for (ColorSelector s : new ColorSelector[]{point, boundary, label, rejected}) {
            s.setEnabled(enabled);
        }
        labelText.setEnabled(enabled);
        // The offset and thickness fields are editable only while their colour has non-zero alpha,
        // since a transparent label or boundary is not drawn.
        labelOffset.setEnabled(enabled && label.getColor().getAlpha() > 0);
        thickness.setEnabled(enabled && boundary.getColor().getAlpha() > 0);
        pointType.setEnabled(enabled);
        pointSize.setEnabled(enabled);
    }
}
