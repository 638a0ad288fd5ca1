package iu.ducret.MicrobeJ;

import ij.process.ImageProcessor;

/**
 * The images of every channel of an ImPlus at one position, with the statistics of their
 * background, against which the signal of each particle is measured.
 */
public class ImSignal {

    private final ImPlus image;
    private final ImageProcessor[] channels;
    /**
     * Filled on first request, one entry per channel.
     */
    private final Statistics[] background;

    public ImSignal(ImPlus image, int position) {
        this.image = image;
        int n = image.getNChannels();
        channels = new ImageProcessor[n];
        background = new Statistics[n];
        for (int c = 0; c < n; c++) {
            channels[c] = image.getProcessorP(c, position);
        }
    }

    public ImPlus getImPlus() {
        return image;
    }

    public ImageProcessor[] getChannels() {
        return channels;
    }

    /**
     * Statistics of the pixels outside the auto-thresholded objects of the channel, measured on first
     * request; each call gives its own copy (callers set their z-score on it).
     */
    public Statistics getBackgroundStatistics(int channel) {
        // Measured at most once per channel. channel must lie within 0..n-1.
        if (background[channel] == null) {
            ImageProcessor ip = channels[channel];
            background[channel] = ImStatistics.getBackgroundStatistics(ip, ImProcessor.isDarkBackground(ip));
        }
        // Handing out the cached object would let one caller's z-score reach the next caller.
        return background[channel].duplicate();
    }
}
