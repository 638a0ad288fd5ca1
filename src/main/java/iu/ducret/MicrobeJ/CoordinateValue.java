/*
 * Keeps a 2D or 3D point as floats, fixes its display text once at construction through format,
 * and answers per-axis lookups by matching the key against x, y, z; any other key goes to the
 * inherited lookup.
 */
package iu.ducret.MicrobeJ;

import ij.IJ;

import java.util.Arrays;

/**
 * A calibrated point (LOCATION, COORD): the cell shows "x, y" (or "x, y, z"), the keys give each
 * coordinate.
 */
public class CoordinateValue extends AbstractValue {

    private static final long serialVersionUID = 1L;
    private static final String[] LABELS = {"x", "y", "z"};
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
        // A separator is added only before the second and later values, so (1.5, 2) reads "1.500,
        // 2.000".
        for (float c : coordinates)
            s.append(s.length() > 0 ? ", " : "").append(IJ.d2s(c, 3));
        return s.toString();
    }

    @Override
    public Object get(String key) {
        int i = Arrays.asList(LABELS).indexOf(key);
        // On a 2D point "z" gives index 2, which is out of range, so it falls through to
        // super.get.
        return i >= 0 && i < coordinates.length ? coordinates[i] : super.get(key);
    }

    @Override
    public String[] getLabels() {
        // Truncating LABELS to the point's dimension gives a 2D point only x and y.
        return Arrays.copyOf(LABELS, coordinates.length);
    }
}
