package iu.ducret.MicrobeJ;

/**
 * Descriptive statistics of a series of values (NaN values are left out): count, mean, standard
 * deviation, min, max, the amplitude (max - min) and the variation (sd / mean). As a result cell it
 * shows the mean; its keys (LABELS) give the others, e.g. "width.max".
 */
public class Stat extends FloatValue {

    private static final long serialVersionUID = 1L;
    public static final String[] LABELS = {"mean", "sd", "min", "max", "amplitude", "variation", "count"};
    public int count;
    public double mean = Double.NaN;
    public double sd = Double.NaN;
    public double min = Double.NaN;
    public double max = Double.NaN;
    public double amplitude = Double.NaN;
    public double variation = Double.NaN;

    public Stat(double[] values) {
        super(Double.NaN);
        double sum = 0, sum2 = 0;
        int n = 0;
        // Infinite bounds are replaced by the first value. With no values n stays 0, count is 0
        // and every statistic stays NaN.
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
        if (values != null) {
            for (double v : values) {
                if (!Double.isNaN(v)) {
                    n++;
                    sum += v;
                    sum2 += v * v;
                    lo = Math.min(lo, v);
                    hi = Math.max(hi, v);
                }
            }
        }
        set(n, sum, sum2, lo, hi);
    }

    /**
     * Pools several statistics (null entries skipped) as if all their values formed one series.
     */
    public Stat(Stat[] stats) {
        super(Double.NaN);
        double sum = 0, sum2 = 0;
        int n = 0;
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
        if (stats != null) {
            for (Stat s : stats) {
                if (s != null && s.count > 0) {
                    // A part with one value adds no variance.
                    double var = s.count > 1 ? s.sd * s.sd : 0;
                    n += s.count;
                    sum += s.mean * s.count;
                    // Rebuilds each part's sum of squares as (n-1)·sd² + n·mean². {1,3} (n 2, mean
                    // 2, sd √2) pooled with {5} gives sum 9 and sum2 35, so mean 3 and sd 2, as
                    // for 1, 3, 5.
                    sum2 += var * (s.count - 1) + s.mean * s.mean * s.count;
                    lo = Math.min(lo, s.min);
                    hi = Math.max(hi, s.max);
                }
            }
        }
        set(n, sum, sum2, lo, hi);
    }

    /**
     * Leaves everything NaN for scale to fill.
     */
    private Stat() {
        super(Double.NaN);
    }

    /**
     * The sum-of-squares form can dip just below 0 by rounding when the values are nearly equal,
     * hence the clamp. Nothing is set when n is 0.
     */
    private void set(int n, double sum, double sum2, double lo, double hi) {
        count = n;
        if (n > 0) {
            mean = sum / n;
            // sample standard deviation; a single value has sd 0
            sd = n > 1 ? Math.sqrt(Math.max(0, (sum2 - n * mean * mean) / (n - 1))) : 0;
            min = lo;
            max = hi;
            update();
        }
    }

    private void update() {
        amplitude = max - min;
        // Dividing by |mean| keeps the variation positive: mean -4 with sd 2 gives 0.5. NaN for a
        // zero mean.
        variation = mean != 0 ? sd / Math.abs(mean) : Double.NaN;
        set((float) mean);
    }

    @Override
    public Object get(String key) {
        switch (key) {
            case "mean": return mean;
            case "sd": return sd;
            case "min": return min;
            case "max": return max;
            case "amplitude": return amplitude;
            case "variation": return variation;
            // count comes back as an Integer, the others as Double.
            case "count": return count;
            default: return super.get(key);
        }
    }

    @Override
    public String[] getLabels() {
        return LABELS;
    }

    /**
     * Value at x of the normal density with this mean and standard deviation.
     */
    public double getGaussian(double x) {
        // The negation also catches a NaN sd.
        if (!(sd > 0)) {
            return Double.NaN;
        }
        double z = (x - mean) / sd;
        return Math.exp(-0.5 * z * z) / (sd * Math.sqrt(2 * Math.PI));
    }

    /**
     * The statistics of the same values multiplied by a positive factor (e.g. pixels to microns).
     */
    public Stat scale(double factor) {
        // The factor must be positive: a negative one leaves min above max and a negative
        // amplitude.
        Stat s = new Stat();
        s.count = count;
        s.mean = mean * factor;
        s.sd = sd * factor;
        s.min = min * factor;
        s.max = max * factor;
        s.update();
        return s;
    }
}
