package iu.ducret.MicrobeJ;

import ij.process.ImageStatistics;
import java.io.Serializable;

/**
 * Intensity statistics of a region (a serializable copy of the ImageJ ImageStatistics fields that
 * ImStatistics measures), readable by key, e.g. "mean", "sd" or "max". The z-score sets the
 * detection threshold mean + zscore * sd when these statistics describe a background.
 */
public class Statistics implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final String[] LABELS = {"mean", "sd", "mode", "min", "max", "sum", "skewness", "kurtosis", "count", "threshold"};
    protected String name = "";
    public double mean = Double.NaN;
    public double stdDev = Double.NaN;
    public double dmode = Double.NaN;
    public double min = Double.NaN;
    public double max = Double.NaN;
    public double skewness = Double.NaN;
    public double kurtosis = Double.NaN;
    public long pixelCount;
    public double zscore;

    public Statistics() {
    }

    public Statistics(ImageStatistics s) {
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

    public void setName(String name) {
        this.name = name;
    }

    public void setZscore(double zscore) {
        this.zscore = zscore;
    }

    /** The intensity above which a pixel stands out of these statistics: mean + zscore * sd. */
    public double getThreshold() {
        return mean + zscore * stdDev;
    }

    /**
     * The statistic named key (one of LABELS); null for an unknown key.
     */
    public Object get(String key) {
        switch (key) {
            case "mean": return mean;
            case "sd": return stdDev;
            case "mode": return dmode;
            case "min": return min;
            case "max": return max;
            case "sum": return mean * pixelCount;
            case "skewness": return skewness;
            case "kurtosis": return kurtosis;
            case "count": return (double) pixelCount;
            case "threshold": return getThreshold();
            default: return null;
        }
    }

    @Override
    public String toString() {
        return ij.IJ.d2s(mean, 4);
    }
}
