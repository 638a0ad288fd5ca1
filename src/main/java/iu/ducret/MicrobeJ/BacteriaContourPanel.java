package iu.ducret.MicrobeJ;

import java.awt.Color;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * How the contour of a bacteria or filament is drawn from its mask: the smoothing of the
 * boundary (basic with a factor, or a Butterworth filter with order and cut-off), the boundary
 * resolution and dilation, the spline fit, the resolution of the medial axis and the maximum
 * number of poles. Which rows apply depends on the contour mode (Boundary.MODE_NAME) and on the fitted
 * shape (Boundary.INTERPOLATION_NAME).
 */
public class BacteriaContourPanel extends ParameterPanel {

    public static final String[] SMOOTH_MODE_NAME = {"Basic", "Smoothed"};
    private final ParameterPanel parent;
    private final JComboBox<String> smoothMode;
    private final JTextField smoothFactor, smoothOrder, smoothCutoff, resolution, dilate, axisResolution, nbPole;
    private final JCheckBox fitSpline;
    private boolean active = true, bacteria = true;
    private int mode, fitMode;

    public BacteriaContourPanel(ParameterPanel parent) {
        this.parent = parent;
        smoothMode = new JComboBox<>(new DefaultComboBoxModel<>(SMOOTH_MODE_NAME));
        // The listener reads every control, so the constructor calls setParameters, which changes
        // the selection, only after all fields exist.
        smoothMode.addActionListener(e -> refreshControls());
        smoothFactor = new JTextField(5);
        smoothOrder = new JTextField(5);
        smoothCutoff = new JTextField(5);
        resolution = new JTextField(5);
        dilate = new JTextField(5);
        axisResolution = new JTextField(5);
        nbPole = new JTextField(5);
        fitSpline = new JCheckBox("Fit spline");
        for (JTextField t : new JTextField[]{smoothFactor, smoothOrder, smoothCutoff, resolution, dilate, axisResolution, nbPole}) {
            t.setUI(new MicrobeJTextUI());
        }
        addRow(this, 0, "Smoothing:", smoothMode, fitSpline);
        addRow(this, 1, "Factor:", smoothFactor);
        addRow(this, 2, "Order / Cut-off:", smoothOrder, smoothCutoff);
        addRow(this, 3, "Resolution / Dilate:", resolution, dilate);
        addRow(this, 4, "Axis resolution:", axisResolution);
        nbPole.setToolTipText("Maximum number of poles (empty: no limit)");
        addRow(this, 5, "Max. poles:", nbPole);
        // Fills every field with its default and sets the enabled state once all rows are built.
        setParameters(new Property());
    }

    @Override
    public void setParameters(Property parameters) {
        Property p = parameters != null ? parameters : new Property();
        // The stored index is clamped to 0..1 so that an out-of-range value still selects an
        // entry, because setSelectedIndex rejects indexes outside the list.
        smoothMode.setSelectedIndex(Math.max(0, Math.min(SMOOTH_MODE_NAME.length - 1, p.getI("BOUNDARY_SMOOTH_MODE", 0))));
        smoothFactor.setText(p.getS("BOUNDARY_SMOOTH_FACTOR", "0"));
        smoothOrder.setText(p.getS("BOUNDARY_SMOOTH_ORDER", "2"));
        smoothCutoff.setText(p.getS("BOUNDARY_SMOOTH_CUTOFF", "0.1"));
        resolution.setText(p.getS("BOUNDARY_RESOLUTION", "1"));
        dilate.setText(p.getS("BOUNDARY_DILATE", "0"));
        axisResolution.setText(p.getS("AXIS_RESOLUTION", "1"));
        // A missing NB_POLE shows as an empty field, meaning no limit; getParameters maps it back
        // the same way.
        nbPole.setText(p.contains("NB_POLE") ? p.getS("NB_POLE") : "");
        fitSpline.setSelected(p.getB("FIT_SPLINE", false));
        refreshControls();
    }

    @Override
    public Property getParameters(Property parameters) {
        parameters.set("BOUNDARY_SMOOTH_MODE", smoothMode.getSelectedIndex());
        parameters.set("BOUNDARY_SMOOTH_FACTOR", Property.toInt(smoothFactor.getText().trim()));
        parameters.set("BOUNDARY_SMOOTH_ORDER", Property.toInt(smoothOrder.getText().trim()));
        parameters.set("BOUNDARY_SMOOTH_CUTOFF", Property.toDouble(smoothCutoff.getText().trim()));
        parameters.set("BOUNDARY_RESOLUTION", Property.toDouble(resolution.getText().trim()));
        parameters.set("BOUNDARY_DILATE", Property.toDouble(dilate.getText().trim()));
        parameters.set("AXIS_RESOLUTION", Property.toDouble(axisResolution.getText().trim()));
        // An empty field removes the key rather than storing a value, so "no limit" survives a
        // save and reload.
        if (nbPole.getText().trim().isEmpty()) {
            parameters.remove("NB_POLE");
        } else {
            parameters.set("NB_POLE", Property.toInt(nbPole.getText().trim()));
        }
        parameters.set("FIT_SPLINE", fitSpline.isSelected());
        return parameters;
    }

    @Override
    public void refreshControls() {
        // Reapplies the last state received, e.g. when the smoothing mode changes.
        refreshControls(active, bacteria, mode, fitMode);
    }

    /**
     * mode is the contour mode (0 basic, 1 smoothed, 2 medial axis, 3 fitted shape) and fitMode
     * the fitted shape; smoothing applies from mode 1, the axis from mode 2, and the poles to
     * bacteria only. A fitted shape (fitMode above 0) replaces the smoothed boundary.
     */
    public void refreshControls(boolean active, boolean isBacteria, int mode, int fitMode) {
        this.active = active;
        this.bacteria = isBacteria;
        this.mode = mode;
        this.fitMode = fitMode;
        // Smoothing applies from mode 1, except in mode 3 with a fitted shape. For example, mode 3
        // with fitMode 1 disables it, and mode 3 with fitMode 0 enables it.
        boolean smooth = active && mode >= 1 && !(mode == 3 && fitMode > 0);
        // Index 0 ("Basic") uses the factor alone; the other mode uses order and cut-off instead.
        boolean basic = smoothMode.getSelectedIndex() == 0;
        smoothMode.setEnabled(smooth);
        fitSpline.setEnabled(smooth);
        smoothFactor.setEnabled(smooth && basic);
        smoothOrder.setEnabled(smooth && !basic);
        smoothCutoff.setEnabled(smooth && !basic);
        resolution.setEnabled(active && mode >= 1);
        dilate.setEnabled(active && mode >= 1);
        axisResolution.setEnabled(active && mode >= 2);
        // Poles need the medial axis (mode 2 and above) and apply to bacteria only.
        nbPole.setEnabled(active && isBacteria && mode >= 2);
    }

    /**
     * The contour has no colour of its own: the colour goes to the panel it belongs to.
     */
    @Override
    public void updateColor(Color color) {
        parent.updateColor(color);
    }
}
