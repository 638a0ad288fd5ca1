package iu.ducret.MicrobeJ;

/**
 * Summary of a series of measures: the cell shows the mean, the keys give the other statistics.
 * NaN entries are left out of every statistic.
 */
public class StatValue extends FloatValue {

    private static final long serialVersionUID = 1L;
    public static final String[] LABELS = {"mean", "sd", "median", "min", "max", "count", "sum"};
    private final float[] stats;

    public StatValue(double[] values) {
        super(Geometry.mean(values));
        stats = new float[]{(float) Geometry.mean(values), (float) Geometry.stdev(values),
                (float) Geometry.median(values), (float) Geometry.min(values), (float) Geometry.max(values),
                (float) Geometry.count(values), (float) Geometry.sum(values)};
    }

    @Override
    public Object get(String key) {
        for (int i = 0; i < LABELS.length; i++)
            if (LABELS[i].equals(key))
                return stats[i];
        return super.get(key);
    }

    @Override
    public String[] getLabels() {
        return LABELS;
    }
}
