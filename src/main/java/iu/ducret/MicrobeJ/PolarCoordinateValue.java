package iu.ducret.MicrobeJ;

import java.util.Arrays;

/**
 * Cylindrical coordinates of a point in a cell (location.cylindrical): a the angle, r the ratio
 * of the distance from the axis to the local radius, p the position along the axis (-1 to 1),
 * b the rotation around the axis, l the matching arc length and t the elevation angle, with the
 * contour shape of the cell they refer to. The cell shows the angle.
 */
public class PolarCoordinateValue extends FloatValue {

    private static final long serialVersionUID = 1L;
    /**
     * The order of LABELS fixes the order of coordinates: a, p, r, b, l, t.
     */
    private static final String[] LABELS = {"a", "p", "r", "b", "l", "t"};
    private final float[] coordinates;
    private final ContourShape shape;

    public PolarCoordinateValue(double a, double r, double p, double b, double l, double t, ContourShape shape) {
        super(a);
        // r and p are swapped against the constructor's argument order to match LABELS; values are
        // stored as float.
        coordinates = new float[]{(float) a, (float) p, (float) r, (float) b, (float) l, (float) t};
        this.shape = shape;
    }

    public ContourShape getShape() {
        return shape;
    }

    @Override
    public Object get(String key) {
        int i = Arrays.asList(LABELS).indexOf(key);
        // Keys other than the six labels go to the superclass.
        return i >= 0 ? coordinates[i] : super.get(key);
    }

    @Override
    public String[] getLabels() {
        return LABELS;
    }
}
