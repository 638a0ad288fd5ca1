package iu.ducret.MicrobeJ;

/**
 * Cylindrical coordinates of a point in a cell (location.cylindrical): a the angle, r the ratio
 * of the distance from the axis to the local radius, p the position along the axis (-1 to 1),
 * b the rotation around the axis, l the matching arc length and t the elevation angle, with the
 * contour shape of the cell they refer to. The cell shows the angle.
 */
public class PolarCoordinateValue extends FloatValue {

    private static final long serialVersionUID = 1L;
    public static final String[] LABELS = {"a", "p", "r", "b", "l", "t"};
    private final float[] coordinates;
    private final ContourShape shape;

    public PolarCoordinateValue(double a, double r, double p, double b, double l, double t, ContourShape shape) {
        super(a);
        coordinates = new float[]{(float) a, (float) p, (float) r, (float) b, (float) l, (float) t};
        this.shape = shape;
    }

    public double getAngle() {
        return coordinates[0];
    }

    public double getPosition() {
        return coordinates[1];
    }

    public double getDistance() {
        return coordinates[2];
    }

    /**
     * A location carries no intensity: NaN, which ContourShape.getPolarCoord draws with its
     * default weight.
     */
    public double getIntensity() {
        return Double.NaN;
    }

    public ContourShape getShape() {
        return shape;
    }

    @Override
    public Object get(String key) {
        for (int i = 0; i < LABELS.length; i++)
            if (LABELS[i].equals(key))
                return coordinates[i];
        return super.get(key);
    }

    @Override
    public String[] getLabels() {
        return LABELS;
    }
}
