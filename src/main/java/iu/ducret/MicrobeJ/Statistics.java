package iu.ducret.MicrobeJ;

import ij.process.ImageStatistics;

/**
 * Intensity statistics of a region (a serializable copy of the ImageJ ImageStatistics fields that
 * ImStatistics measures), readable by key, e.g. "mean", "sd" or "max". The z-score sets the
 * detection threshold mean + zscore * sd when these statistics describe a background. As a result
 * cell it shows the mean.
 */
public class Statistics extends FloatValue implements Cloneable {

    private static final long serialVersionUID = 1L;
    public static final String[] LABELS = {"mean", "sd", "mode", "min", "max", "sum", "skewness", "kurtosis", "count", "threshold"};
    public double mean = Double.NaN;
    public double stdDev = Double.NaN;
    public double dmode = Double.NaN;
    public double min = Double.NaN;
    public double max = Double.NaN;
    public double skewness = Double.NaN;
    public double kurtosis = Double.NaN;
    public long pixelCount;
    /**
     * 0 until set, so the threshold equals the mean.
     */
    public double zscore;

    public Statistics() {
        super(Double.NaN);
    }

    public Statistics(ImageStatistics s) {
        // A null or empty region leaves every statistic NaN and the count at 0.
        super(s != null && s.pixelCount > 0 ? s.mean : Double.NaN);
        if (s != null && s.pixelCount > 0) {
            mean = s.mean;
            stdDev = s.stdDev;
            dmode = s.dmode;
            min = s.min;
            max = s.max;
            skewness = s.skewness;
            kurtosis = s.kurtosis;
            pixelCount = s.pixelCount;
        }
    }

    /** A copy, so a z-score set on it leaves the original as it was. */
    public Statistics duplicate() {
        try {
            // The fields declared here are primitives, so the copy's z-score is its own.
            return (Statistics) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setZscore(double zscore) {
        this.zscore = zscore;
    }

    /** The intensity above which a pixel stands out of these statistics: mean + zscore * sd. */
    public double getThreshold() {
        // Mean 100, sd 15 and zscore 2 give 130.
        return mean + zscore * stdDev;
    }

    /**
     * The statistic named key (one of LABELS).
     */
    public Object get(String key) {
        // The key must not be null.
        switch (key) {
            case "mean": return mean;
            case "sd": return stdDev;
            case "mode": return dmode;
            case "min": return min;
            case "max": return max;
            // Rebuilt from the mean: 12.5 over 40 pixels gives 500.
            case "sum": return mean * pixelCount;
            case "skewness": return skewness;
            case "kurtosis": return kurtosis;
            // Returned as a double like the other keys.
            case "count": return (double) pixelCount;
            case "threshold": return getThreshold();
            default: return super.get(key);
        }
    }

    @Override
    public String[] getLabels() {
        return LABELS;
    }
}
