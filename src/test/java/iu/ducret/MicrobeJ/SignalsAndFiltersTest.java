/*
 * Checks numeric helpers against values worked out by hand: Stat summaries and pooling, Signal
 * against a background, a Gaussian fit on a synthetic spot, Savitzky-Golay and Butterworth
 * smoothing, ImCalibration conversion and Java serialization, ImOverlay listener calls, local
 * thresholding and expanded statistics. Images are built in memory with ImageJ processors, and
 * each test sets up its own pixels. The private signal helper sets the ROI on the processor before
 * measuring, because ImageStatistics.getStatistics measures whatever ROI the processor holds at
 * that moment.
 */
package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.gui.Roi;
import ij.measure.Calibration;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import org.junit.Test;

/**
 * Statistics, signal, Gaussian fit, smoothing filters and calibration (group D).
 */
public class SignalsAndFiltersTest {

    @Test
    public void statSkipsNaNAndPoolsLikeOneSeries() {
        // NaN is skipped, which leaves 1, 2, 3: count 3, mean 2, sample sd 1 (squared deviations
        // 1+0+1 over n-1 = 2), amplitude max-min = 2, and variation sd/mean = 0.5.
        Stat a = new Stat(new double[]{1, 2, Double.NaN, 3});
        assertEquals(3, a.count);
        assertEquals(2, a.mean, 1e-12);
        assertEquals(1, a.sd, 1e-12);
        assertEquals(2, a.amplitude, 1e-12);
        assertEquals(0.5, a.variation, 1e-12);
        // The null entry is skipped. Pooling {1,2,3} with {4,5} must match one series of 1 to 5 in
        // mean, sd and amplitude, so the pooled sd is not an average of the two sds.
        Stat pooled = new Stat(new Stat[]{a, null, new Stat(new double[]{4, 5})});
        Stat all = new Stat(new double[]{1, 2, 3, 4, 5});
        assertEquals(all.mean, pooled.mean, 1e-12);
        assertEquals(all.sd, pooled.sd, 1e-12);
        assertEquals(all.amplitude, pooled.amplitude, 1e-12);
        // Halving moves max from 3 to 1.5 but keeps variation, because sd and mean shrink by the
        // same factor.
        Stat half = a.scale(0.5);
        assertEquals(1.5, half.max, 1e-12);
        assertEquals(a.variation, half.variation, 1e-12);
        // At the mean the normal density is 1/(sd*sqrt(2*pi)), so multiplying by sd leaves
        // 1/sqrt(2*pi).
        assertEquals(1 / Math.sqrt(2 * Math.PI), all.getGaussian(all.mean) * all.sd, 1e-12);
    }

    private static Signal signal(ByteProcessor ip, Roi roi, Statistics background) {
        ip.setRoi(roi);
        // The statistics cover the ROI set on the line above. The background set next is what the
        // signal flag is judged against.
        Signal signal = new Signal(ImageStatistics.getStatistics(ip, 0x3001E, new Calibration()));
        signal.setBackground(background);
        return signal;
    }

    @Test
    public void signalMustRiseZscoreDeviationsAboveItsBackground() {
        ByteProcessor ip = new ByteProcessor(10, 10);
        for (int i = 60; i < 100; i++) {
            // Indexes 60 to 99 are the bottom four rows of this 10-wide image, which is the same
            // region measured below as the background.
            ip.set(i, i % 2 * 100); // a noisy background: mean 50, sd 50.6
        }
        ip.setValue(200);
        ip.fill(new Roi(0, 0, 5, 5));
        ip.setValue(120);
        ip.fill(new Roi(5, 0, 5, 5));
        ip.setRoi(new Roi(0, 6, 10, 4));
        // With the ROI on rows 6 to 9, the background holds only the alternating 0 and 100 pixels.
        Statistics background = new Statistics(ImageStatistics.getStatistics(ip, 0x3001E, new Calibration()));
        // A z-score of 2 puts the bar near 50 + 2*50.6 = 151.2, so the 200 block passes and the
        // 120 block does not.
        background.setZscore(2);
        Signal bright = signal(ip, new Roi(0, 0, 5, 5), background);
        assertEquals(200.0, (Double) bright.get("mean"), 1e-9);
        assertEquals(50.0, (Double) bright.get("background"), 1e-9);
        assertEquals(Boolean.TRUE, bright.get("signal"));
        // above the background mean, but less than 2 sd above it
        assertEquals(Boolean.FALSE, signal(ip, new Roi(5, 0, 5, 5), background).get("signal"));
        // No second channel was given, so the correlation entry exists but holds NaN.
        assertTrue(Double.isNaN((Double) bright.get("corr.ch2")));
    }

    @Test
    public void gaussianFitRecoversKnownCentre() {
        FloatProcessor fp = new FloatProcessor(11, 11);
        for (int y = 0; y < 11; y++) {
            for (int x = 0; x < 11; x++) {
                double d2 = (x - 4.3) * (x - 4.3) + (y - 5.6) * (y - 5.6);
                // The spot has amplitude 1000 on an offset of 100, is centred at (4.3, 5.6) and
                // has sigma 1.5. The asserts read amplitude, x, y and sigma from indexes 0, 2, 3
                // and 4.
                fp.setf(x, y, (float) (100 + 1000 * Math.exp(-d2 / (2 * 1.5 * 1.5))));
            }
        }
        double[] g = new SilentGaussianFit(1, 1).doGaussianFit(fp.convertToShort(false), 1000);
        assertEquals(1000, g[0], 10);
        assertEquals(4.3, g[2], 0.02);
        assertEquals(5.6, g[3], 0.02);
        assertEquals(1.5, g[4], 0.02);
        // A flat all-zero image yields an empty array instead of a fit.
        assertEquals(0, new SilentGaussianFit(1, 1).doGaussianFit(new FloatProcessor(5, 5), 100).length);
    }

    @Test
    public void filtersSmoothWithoutLagOrBias() {
        // Savitzky-Golay of order 2 gives back a parabola exactly, ends included
        double[] parabola = new double[12];
        for (int i = 0; i < parabola.length; i++) {
            // The samples are 0.5i^2 - 3i + 2, a parabola that a quadratic fit reproduces exactly
            // at every point.
            parabola[i] = 0.5 * i * i - 3 * i + 2;
        }
        double[] sg = new SavitzkyGolayFilter(3, 3, 2).filterData(parabola);
        for (int i = 0; i < parabola.length; i++) {
            assertEquals(parabola[i], sg[i], 1e-9);
        }
        // a low-pass Butterworth removes the fast alternation and keeps the slow wave in phase
        float[] x = new float[200];
        for (int i = 0; i < x.length; i++) {
            // A sine with a period of 100 samples, plus a +/-0.5 alternation at every other
            // sample, which is the fastest change the samples can hold.
            x[i] = (float) (Math.sin(2 * Math.PI * i / 100.0) + (i % 2 == 0 ? 0.5 : -0.5));
        }
        float[] y = new Butterworth(2, 0.1f, true).filter(x);
        // Only indexes 20 to 179 are compared, which leaves room for the filter to settle at both
        // ends. A 0.02 tolerance against the unshifted sine means the output must not lag.
        for (int i = 20; i < 180; i++) {
            assertEquals(Math.sin(2 * Math.PI * i / 100.0), y[i], 0.02);
        }
    }

    @Test
    public void calibrationConvertsAndSurvivesSerialization() throws Exception {
        Calibration c = new Calibration();
        c.pixelWidth = c.pixelHeight = 0.1;
        c.setUnit("micron");
        c.frameInterval = 2;
        ImCalibration cal = new ImCalibration(c);
        // A pixel width of 0.1 over a frame interval of 2 gives 0.05 per frame for a speed of 1
        // pixel.
        assertEquals(0.05, cal.getVelocity(1), 1e-12);
        assertEquals("\u00b5m", cal.getFormattedUnit());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A round trip through Java serialization; the copy must keep the pixel size, the stored
        // unit text and the frame interval.
        new ObjectOutputStream(bytes).writeObject(cal);
        ImCalibration copy = (ImCalibration) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(0.1, copy.pixelWidth, 1e-12);
        // The stored unit stays "micron" even though getFormattedUnit shows the symbol form.
        assertEquals("micron", copy.getUnit());
        assertEquals(2, copy.frameInterval, 1e-12);
    }

    @Test
    public void overlayTellsListenersUnlessSilent() {
        // A one-element array lets the anonymous listener count calls, because the locals it
        // captures must be effectively final.
        final int[] calls = {0};
        ImOverlay overlay = new ImOverlay();
        overlay.addOverlayListener(new OverlayListener() {
            @Override
            public void overlayChanged() {
                calls[0]++;
            }
        });
        overlay.add(new Roi(0, 0, 2, 2));
        overlay.setSilent(true);
        overlay.add(new Roi(1, 1, 2, 2));
        // Only the first add is reported; the second comes after setSilent(true).
        assertEquals(1, calls[0]);
        ij.gui.Overlay target = new ij.gui.Overlay();
        // Both ROIs are copied whether silent or not, and the 100 becomes the alpha of the stroke
        // colour of each copy.
        overlay.copyToOverlay(target, 100);
        assertEquals(2, target.size());
        assertEquals(100, target.get(0).getStrokeColor().getAlpha());
    }

    @Test
    public void localMidGreyMarksTheBrightSpotOfAn8BitImage() {
        ByteProcessor ip = new ByteProcessor(30, 30);
        ip.setValue(20);
        ip.fill();
        ip.setValue(200);
        ip.fill(new Roi(12, 12, 6, 6));
        // The bright spot covers x and y 12 to 17. The mask is 255 inside it, and 0 both far away
        // and two pixels to its left, so it does not spread past the spot.
        ImageProcessor mask = ImProcessor.getThresholdedMask(ip, "Local MidGrey", 10, true, "");
        assertEquals(255, mask.get(14, 14));
        assertEquals(0, mask.get(3, 3));
        assertEquals(0, mask.get(10, 14));
    }

    @Test
    public void expandedStatisticsMeasureARegionAtTheImageCorner() {
        ByteProcessor ip = new ByteProcessor(20, 20);
        ip.setValue(200);
        ip.fill(new Roi(0, 0, 4, 4));
        // The 4x4 ROI starts at the image corner, and the call given 2 must still report a mean of
        // exactly 200 for it.
        ImageStatistics stats = ImStatistics.getImStatistics(ip, new Roi(0, 0, 4, 4), 2);
        assertEquals(200, stats.mean, 1e-9);
    }
}
