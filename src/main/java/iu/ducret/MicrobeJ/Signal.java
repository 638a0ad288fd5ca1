package iu.ducret.MicrobeJ;

import ij.process.ImageStatistics;
import java.util.Arrays;

/**
 * The intensity statistics of a particle in one channel, read against the statistics of the image
 * background and with its Pearson correlation to the other channels.
 */
public class Signal extends Statistics {

    private static final long serialVersionUID = 1L;
    private Statistics background;
    private float[] correlation;

    public Signal() {
        super();
    }

    public Signal(ImageStatistics s) {
        super(s);
    }

    public void setBackground(Statistics background) {
        this.background = background;
    }

    /** Pearson coefficients with each channel, indexed by channel. */
    public void setCorrelation(float[] correlation) {
        this.correlation = correlation;
    }

    /**
     * Besides the statistics keys: "background" (mean of the background), "snr" (distance of the
     * mean to the background mean in background standard deviations), "signal" (true when the mean
     * exceeds the background threshold) and "corr.chN" (correlation with channel N).
     */
    @Override
    public Object get(String key) {
        // The key must not be null.
        if (key.startsWith("corr.ch")) {
            // Channel numbers are 1-based: "corr.ch2" reads index 1. A suffix that is not all
            // digits, or a channel outside the array, gives NaN.
            int c = key.substring(7).matches("\\d+") ? Integer.parseInt(key.substring(7)) - 1 : -1;
            return correlation != null && c >= 0 && c < correlation.length ? (double) correlation[c] : Double.NaN;
        }
        switch (key) {
            case "background": return background != null ? background.mean : Double.NaN;
            // With mean 150 and background 100 ± 25, snr is 2. NaN without background or with a
            // background sd of 0.
            case "snr": return background != null && background.stdDev > 0 ? (mean - background.mean) / background.stdDev : Double.NaN;
            // False without background.
            case "signal": return background != null && mean > background.getThreshold();
            default: return super.get(key);
        }
    }

    @Override
    public String[] getLabels() {
        // The corr.chN keys are not listed; they are read by key only.
        String[] labels = Arrays.copyOf(LABELS, LABELS.length + 3);
        labels[LABELS.length] = "background";
        labels[LABELS.length + 1] = "snr";
        labels[LABELS.length + 2] = "signal";
        return labels;
    }
}
