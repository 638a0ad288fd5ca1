package iu.ducret.MicrobeJ;

import ij.measure.CurveFitter;
import ij.measure.Minimizer;
import java.io.Serializable;
import java.util.Arrays;

/**
 * A curve fitted (with ImageJ's CurveFitter) to two columns of the rows of a result that belong to
 * one parent, asked for in a heading as "result.name(x,y)", e.g. "cell.exponential(time,length)".
 * With one column, it is fitted against the row index. Its value is the parameter that
 * characterises the curve: the slope of a line, the curvature of a parabola, the rate of an
 * exponential, the exponent of a power law, the factor of a logarithm, the centre of a Gaussian.
 */
public class Fit extends Number implements Serializable {

    private static final long serialVersionUID = 1L;
    /** Names usable in headings; index 0 means no fit. */
    public static final String[] FIT_NAME = {"none", "linear", "quadratic", "exponential", "power", "logarithm", "gaussian"};
    /**
     * Must stay aligned with FIT_NAME; -1 is the "none" slot.
     */
    private static final int[] TYPE = {-1, CurveFitter.STRAIGHT_LINE, CurveFitter.POLY2, CurveFitter.EXPONENTIAL,
        CurveFitter.POWER, CurveFitter.LOG, CurveFitter.GAUSSIAN};
    // index of the characteristic parameter, in CurveFitter's order of parameters
    private static final int[] VALUE_PARAM = {0, 1, 2, 1, 1, 0, 2};
    private final int fit;
    /**
     * Stays empty unless a fit succeeds, so doubleValue then gives NaN.
     */
    private double[] params = new double[0];

    public Fit(int fit, Result result, String[] columns, String id) {
        this.fit = fit;
        // The last column is y, and the first is x when there are two or more.
        double[] y = result.getDataD(columns[columns.length - 1].trim(), id);
        double[] x = columns.length > 1 ? result.getDataD(columns[0].trim(), id) : null;
        int n = 0;
        double[] fx = new double[y.length];
        double[] fy = new double[y.length];
        for (int i = 0; i < y.length; i++) {
            // With one column, x is the row index: 0, 1, 2, ...
            double xi = x == null ? i : x[i];
            // pairs with a missing value are left out
            if (!Double.isNaN(xi) && !Double.isNaN(y[i])) {
                fx[n] = xi;
                fy[n++] = y[i];
            }
        }
        // At least 3 complete pairs are needed; fewer leaves the value NaN.
        CurveFitter fitter = n > 2 ? getFitter(Arrays.copyOf(fx, n), Arrays.copyOf(fy, n), fit) : null;
        if (fitter != null) {
            params = fitter.getParams();
        }
    }

    /**
     * The fit (an index in FIT_NAME) of y against x by ImageJ's CurveFitter, or null when it fails.
     */
    static CurveFitter getFitter(double[] x, double[] y, int fit) {
        CurveFitter fitter = new CurveFitter(x, y);
        // No status-bar messages and no Esc to abort.
        fitter.setStatusAndEsc(null, false);
        fitter.doFit(TYPE[fit]);
        // A fit that did not converge counts as no fit.
        return fitter.getStatus() == Minimizer.SUCCESS ? fitter : null;
    }

    @Override
    public double doubleValue() {
        // e.g. exponential y = a*exp(b*x) gives b (parameter 1); Gaussian gives its centre c
        // (parameter 2).
        return VALUE_PARAM[fit] < params.length ? params[VALUE_PARAM[fit]] : Double.NaN;
    }

    @Override
    public float floatValue() {
        return (float) doubleValue();
    }

    @Override
    public long longValue() {
        return (long) doubleValue();
    }

    @Override
    public int intValue() {
        return (int) doubleValue();
    }

    @Override
    public String toString() {
        return Double.toString(doubleValue());
    }
}
