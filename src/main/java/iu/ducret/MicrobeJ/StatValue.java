package iu.ducret.MicrobeJ;

import java.util.Arrays;

/**
 * Summary of a series of measures: the cell shows the mean, the keys give the other statistics.
 * NaN entries are left out of every statistic.
 */
public class StatValue extends FloatValue {

    private static final long serialVersionUID = 1L;
    private static final String[] LABELS = {"mean", "sd", "median", "min", "max", "count", "sum"};
    private final float[] stats;

    public StatValue(double[] values) {
        super(Geometry.mean(values));
        // The order must match LABELS, since get indexes both arrays with the same position.
        stats = new float[]{(float) Geometry.mean(values), (float) Geometry.stdev(values),
                (float) Geometry.median(values), (float) Geometry.min(values), (float) Geometry.max(values),
                (float) Geometry.count(values), (float) Geometry.sum(values)};
    }

    @Override
    public Object get(String key) {
        int i = Arrays.asList(LABELS).indexOf(key);
        // An unknown or null key gives -1 and goes on to super.get.
        return i >= 0 ? stats[i] : super.get(key);
    }

    @Override
    public String[] getLabels() {
        return LABELS;
    }
}
