package iu.ducret.MicrobeJ;

import ij.IJ;

/**
 * A calibrated point (LOCATION, COORD): the cell shows "x, y" (or "x, y, z"), the keys give each
 * coordinate. Points sort by x, then y, then z.
 */
public class CoordinateValue extends AbstractValue {

    private static final long serialVersionUID = 1L;
    public static final String[] LABELS = {"x", "y", "z"};
    private final float[] coordinates;

    public CoordinateValue(double x, double y) {
        coordinates = new float[]{(float) x, (float) y};
        set(format());
    }

    public CoordinateValue(double x, double y, double z) {
        coordinates = new float[]{(float) x, (float) y, (float) z};
        set(format());
    }

    private String format() {
        StringBuilder s = new StringBuilder();
        for (float c : coordinates)
            s.append(s.length() > 0 ? ", " : "").append(IJ.d2s(c, 3));
        return s.toString();
    }

    @Override
    public Object get(String key) {
        for (int i = 0; i < coordinates.length; i++)
            if (LABELS[i].equals(key))
                return coordinates[i];
        return super.get(key);
    }

    @Override
    public String[] getLabels() {
        return java.util.Arrays.copyOf(LABELS, coordinates.length);
    }

    @Override
    public int compareTo(Object o) {
        if (o instanceof CoordinateValue) {
            float[] other = ((CoordinateValue) o).coordinates;
            for (int i = 0; i < Math.min(coordinates.length, other.length); i++) {
                int c = Float.compare(coordinates[i], other[i]);
                if (c != 0)
                    return c;
            }
            return Integer.compare(coordinates.length, other.length);
        }
        return super.compareTo(o);
    }
}
