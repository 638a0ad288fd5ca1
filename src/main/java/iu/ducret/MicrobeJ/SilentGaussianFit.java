package iu.ducret.MicrobeJ;

import ij.measure.Minimizer;
import ij.measure.UserFunction;
import ij.process.ImageProcessor;

/**
 * Fits a 2D Gaussian spot plus a flat background to a small image with ImageJ's simplex
 * Minimizer, without status or progress messages. Pixel i has its centre at coordinate i.
 * Shape 1 is a circular Gaussian, shape 2 an elliptical one aligned with the axes. Fit mode 1
 * minimises the squared residuals; any other mode maximises the Poisson likelihood (photon counts).
 */
public class SilentGaussianFit implements UserFunction {

    private final int shape;
    private final int fitMode;
    private double[] data;
    private int width;

    public SilentGaussianFit(int shape, int fitMode) {
        this.shape = shape;
        this.fitMode = fitMode;
    }

    /**
     * Returns {amplitude, background, x, y, sigma, r2}, then sigmaX and sigmaY for shape 2 (sigma
     * is then their geometric mean); an empty array when the image is too small or flat or the fit
     * fails.
     */
    public double[] doGaussianFit(ImageProcessor ip, int maxIterations) {
        width = ip.getWidth();
        int height = ip.getHeight();
        // Fewer than three pixels on a side gives an empty result.
        if (width < 3 || height < 3) {
            return new double[0];
        }
        data = new double[width * height];
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, sum = 0, sx = 0, sy = 0;
        for (int i = 0; i < data.length; i++) {
            // Row-major: pixel i sits at (i % width, i / width).
            data[i] = ip.getPixelValue(i % width, i / width);
            min = Math.min(min, data[i]);
            max = Math.max(max, data[i]);
        }
        // Written as a negation, so a flat image, or one holding a NaN pixel (Math.min and
        // Math.max then give NaN), returns empty.
        if (!(max > min)) {
            return new double[0];
        }
        // The start centre is the centroid of the intensity above the minimum. sum is above 0
        // here, since max > min.
        for (int i = 0; i < data.length; i++) {
            sum += data[i] - min;
            sx += (data[i] - min) * (i % width);
            sy += (data[i] - min) * (i / width);
        }
        // The start sigma is a quarter of the smaller side: 12 x 8 pixels gives 2.
        double s0 = Math.min(width, height) / 4.0;
        double[] init = shape == 2 ? new double[]{max - min, min, sx / sum, sy / sum, s0, s0}
                : new double[]{max - min, min, sx / sum, sy / sum, s0};
        // Start steps are a tenth of the range for amplitude and background, half a pixel for the
        // centre, and a quarter of the start sigma.
        double[] step = shape == 2 ? new double[]{(max - min) / 10, (max - min) / 10, 0.5, 0.5, s0 / 4, s0 / 4}
                : new double[]{(max - min) / 10, (max - min) / 10, 0.5, 0.5, s0 / 4};
        Minimizer minimizer = new Minimizer();
        // No status or Esc handling, one thread and a fixed seed, so the same image gives the same
        // fit on every run.
        minimizer.setStatusAndEsc(null, false);
        minimizer.setMaximumThreads(1);
        minimizer.setRandomSeed(1);
        minimizer.setMaxIterations(maxIterations);
        // The parameter count (5 or 6) matches the shape that model reads.
        minimizer.setFunction(this, init.length);
        int status = minimizer.minimize(init, step);
        double[] p = minimizer.getParams();
        // Reaching the iteration limit still keeps the best parameters found.
        if (status != Minimizer.SUCCESS && status != Minimizer.MAX_ITERATIONS_EXCEEDED) {
            return new double[0];
        }
        double mean = 0, ssTot = 0, ssRes = 0;
        for (double v : data) {
            mean += v / data.length;
        }
        for (int i = 0; i < data.length; i++) {
            double r = data[i] - model(p, i % width, i / width);
            ssRes += r * r;
            ssTot += (data[i] - mean) * (data[i] - mean);
        }
        // ssTot is above 0, since the image is not flat.
        double r2 = 1 - ssRes / ssTot;
        if (shape == 2) {
            // The model uses only the square of a sigma, so a negative one is equivalent and is
            // reported as positive. Sigmas 2 and 8 give sigma 4.
            double sxa = Math.abs(p[4]), sya = Math.abs(p[5]);
            return new double[]{p[0], p[1], p[2], p[3], Math.sqrt(sxa * sya), r2, sxa, sya};
        }
        return new double[]{p[0], p[1], p[2], p[3], Math.abs(p[4]), r2};
    }

    private double model(double[] p, int x, int y) {
        double dx = (x - p[2]) / p[4];
        double dy = (y - p[3]) / (shape == 2 ? p[5] : p[4]);
        return p[1] + p[0] * Math.exp(-0.5 * (dx * dx + dy * dy));
    }

    /** The cost the Minimizer lowers: squared residuals, or the Poisson negative log-likelihood. */
    @Override
    public double userFunction(double[] p, double unused) {
        double cost = 0;
        for (int i = 0; i < data.length; i++) {
            double m = model(p, i % width, i / width);
            if (fitMode == 1) {
                cost += (data[i] - m) * (data[i] - m);
            } else {
                // Drops the log(data!) term, which does not depend on p. A model value of 0 or
                // below has no logarithm, so it gets a large penalty.
                cost += m > 0 ? m - data[i] * Math.log(m) : 1e10;
            }
        }
        return cost;
    }
}
