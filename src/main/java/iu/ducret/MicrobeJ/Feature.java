package iu.ducret.MicrobeJ;

import ij.gui.Roi;

/**
 * A sub-cellular feature found along the axis of a cell (Septum, Patch): a line ROI whose
 * properties hold the profile value that found it (VALUE) and its relative position along the
 * axis, 0 to 1 (RELATIVE_POSITION).
 */
public class Feature extends Particle {

    private static final long serialVersionUID = 1L;

    public static final String[] FEATURE_MODE_INTENSITY = {"Maxima", "Minima"};

    public Feature(String name, Roi roi, int position, double value, Parameter parameter) {
        // Without settings, the particle has no calibration.
        super(name, roi, position, parameter != null ? parameter.getCalibration() : null, parameter);
        properties.set("VALUE", value);
        // Features are accepted from the start.
        setCategory(CATEGORY_ACCEPTED);
    }

    public void setRelativePosition(double relativePosition) {
        // Stored as given; 0 to 1 along the axis.
        properties.set("RELATIVE_POSITION", relativePosition);
    }
}
