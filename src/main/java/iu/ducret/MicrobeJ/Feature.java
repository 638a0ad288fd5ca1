package iu.ducret.MicrobeJ;

import ij.gui.Roi;

/**
 * A sub-cellular feature found along the axis of a cell (Septum, Patch): a line ROI with the
 * profile value that found it and its relative position along the axis (0 to 1).
 */
public class Feature extends Particle {

    private static final long serialVersionUID = 1L;

    public static final String[] FEATURE_MODE_INTENSITY = {"Maxima", "Minima"};
    protected final double value;
    protected double relativePosition;

    public Feature(String name, Roi roi, int position, double value, Parameter parameter) {
        super(name, roi, position, parameter != null ? parameter.getCalibration() : null, parameter);
        this.value = value;
        properties.set("VALUE", value);
        setCategory(CATEGORY_ACCEPTED);
    }

    public void setRelativePosition(double relativePosition) {
        this.relativePosition = relativePosition;
        properties.set("RELATIVE_POSITION", relativePosition);
    }
}
