/*
 * Refines a medial axis against its cell contour. The raw axis is simplified first. At each axis
 * point, transversal lines are cast to the contour at one or more angles, and the most symmetric
 * line is kept. For each point, the adjuster records that line's length as the local width and the
 * offset from the axis point to the line's midpoint. Points whose asymmetry is an outlier lose
 * their width and offset. run must be called before getWidths or getAdjustedPolygon. Before run,
 * getWidths returns null and getAdjustedPolygon returns the raw axis. temp keeps a copy of every
 * transversal tested, including rejected ones.
 */
package iu.ducret.MicrobeJ;

import java.util.ArrayList;
import java.util.Arrays;

public class AxisAdjuster {

    public DoublePolygon axis;
    public DoublePolygon raw;
    private double[] widths;
    private double[] delta;
    private double[] deltaX;
    private double[] deltaY;
    private double[] ratio;
    public int exclusion;
    public DoublePolygon[] temp;
    public final static double THRESHOLD_ADJUST = 0.4;
    /**
     * An asymmetry score below this value stops the angle search early, except in MODE_OPTIMIZED.
     */
    public final static double THRESHOLD_AUTO = 0.1;
    public final static int DELTA_TRANSVERSAL_AXIS = 2;
    public Resolution resolution;
    // in radian
    public final double[] ANGLES = {1.5707963267948966, 1.3744467859455345, 1.7671458676442586};
    public final static int MODE_RAW = 0;
    public final static int MODE_BASIC = 1;
    public final static int MODE_ADVANCED = 2;
    public final static int MODE_OPTIMIZED = 3;

    public AxisAdjuster(DoublePolygon raw, Resolution resolution) {
        this.raw = raw;
        this.resolution = resolution;
    }

    public AxisAdjuster(DoublePolygon raw, double resolution) {
        this.raw = raw;
        this.resolution = new Resolution(resolution);
    }

    public void run(DoublePolygon contour, int mode, double tolerance) {
        run(contour, mode, tolerance, 0);
    }

    public void run(DoublePolygon contour, int mode, double tolerance, int exclusion) {
        // Exclusion is counted against axis.npoints, the simplified axis that the arrays follow.
        this.exclusion = exclusion; // number of extremity points excluded from the width measurements
        int maxTest;
        switch (mode) {
            case MODE_ADVANCED:
            case MODE_OPTIMIZED:
                maxTest = ANGLES.length;
                break;
            default:
                maxTest = 1;
        }
        axis = raw.duplicate();
        resolution.simplify(axis, tolerance);
        // If simplification leaves fewer than three points, the unsimplified copy is used instead.
        // All per-point arrays are sized from this axis.
        if (axis.npoints < 3) {
            axis = raw.duplicate();
        }
        widths = new double[axis.npoints];
        delta = new double[axis.npoints];
        deltaX = new double[axis.npoints];
        deltaY = new double[axis.npoints];
        ratio = new double[axis.npoints];
        // NaN marks a point with no measurement. It stays NaN when no three-point transversal was
        // found, or when the point is later excluded.
        Arrays.fill(widths, Double.NaN);
        Arrays.fill(delta, Double.NaN);
        Arrays.fill(deltaX, Double.NaN);
        Arrays.fill(deltaY, Double.NaN);
        Arrays.fill(ratio, Double.NaN);
        ArrayList<DoublePolygon> test = new ArrayList<>();
        for (int i = 0; i < axis.npoints; i++) {
            DoublePolygon[] putative = new DoublePolygon[ANGLES.length];
            double scoreR = Double.MAX_VALUE;
            int index = -1;
            for (int k = 0; k < maxTest; k++) {
                putative[k] = getTranservalAxis(i, axis, contour, ANGLES[k]);
                test.add(putative[k].duplicate());
                // Only three-point transversals are scored. Point 1 is the axis point, and points
                // 0 and 2 are the contour hits, so dA and dB are the two half-widths.
                if (putative[k].npoints == 3) { // safety check
                    double dA = Geometry.getDist(putative[k].getPoint(1), putative[k].getPoint(0));
                    double dB = Geometry.getDist(putative[k].getPoint(1), putative[k].getPoint(2));
                    // Asymmetry score: 0 when both halves are equal, approaching 1 as one half
                    // shrinks. For example, dA 4 and dB 5 give 1 - 4/5 = 0.2.
                    double r = 1 - (Math.min(dA, dB) / Math.max(dA, dB));
                    if (r < scoreR) {
                        scoreR = r;
                        index = k;
                    }
                    if (mode != MODE_OPTIMIZED && r < THRESHOLD_AUTO) {
                        break;
                    }
                }
            }
            if (index >= 0) {
                ratio[i] = scoreR;
                FloatPoint centre = new FloatPoint((putative[index].xpoints[0] + putative[index].xpoints[2]) / 2f,
                        (putative[index].ypoints[0] + putative[index].ypoints[2]) / 2f);
                // Widths are left NaN for the first and last exclusion points. For example, with
                // 10 points and exclusion 2, indices 0, 1, 8 and 9 get no width.
                widths[i] = i < exclusion || i >= Math.max(axis.npoints - exclusion, 0) ? Double.NaN : Geometry.getDist(putative[index].getPoint(0), putative[index].getPoint(2));

                FloatPoint pA = axis.getPoint(i);
                // Offsets are recorded only outside MODE_RAW and with a positive tolerance.
                // Otherwise they stay NaN.
                if (mode != MODE_RAW && tolerance > 0) {
                    delta[i] = Geometry.getDist(pA, centre);
                    deltaX[i] = pA.x - centre.x;
                    deltaY[i] = pA.y - centre.y;
                }
            }
        }
        // remove outliers
        double stdDev = Geometry.interQuartile(ratio);
        double median = Geometry.median(ratio);
        // The limit is the median plus 1.5 times the interquartile value held in stdDev. For
        // example, a median of 0.1 and a spread of 0.2 give 0.4. A point scoring 0.4 or more loses
        // its width and offset but keeps its ratio.
        double limit = median + 1.5 * stdDev;
        for (int i = 0; i < axis.npoints; i++) {
            if (!Double.isNaN(ratio[i]) && ratio[i] >= limit) {
                widths[i] = Double.NaN;
                delta[i] = Double.NaN;
                deltaX[i] = Double.NaN;
                deltaY[i] = Double.NaN;
            }
        }
        temp = test.toArray(new DoublePolygon[0]);
    }

    public DoublePolygon getAdjustedPolygon() {
        return getAdjustedPolygon(false);
    }

    public DoublePolygon getAdjustedPolygon(boolean optimized) {
        if (deltaX != null) {
            double medianDeltaX = Geometry.median(deltaX, 0);
            double medianDeltaY = Geometry.median(deltaY, 0);
            // Offsets that are NaN or larger than a fifth of the median width are replaced by the
            // median offset. For example, a median width of 10 caps individual shifts at 2.
            double adjustLimit = Geometry.median(widths) * 0.2;
            DoublePolygon p = new DoublePolygon(6);
            for (int i = 0; i < delta.length; i++) {
                if (Double.isNaN(delta[i]) || delta[i] > adjustLimit) {
                    p.addPoint(axis.xpoints[i] - medianDeltaX, axis.ypoints[i] - medianDeltaY);
                } else {
                    p.addPoint(axis.xpoints[i] - deltaX[i], axis.ypoints[i] - deltaY[i]);
                }
            }
            
            DoublePolygon temp = p.duplicate();
            if (optimized) {
                resolution.fitSpline(temp);
            } else {
                resolution.interpolate(temp);
            }
            // The smoothed curve is used only if it has more than one point. Otherwise the shifted
            // points are simplified instead.
            if (temp.npoints > 1) {
                p = temp;
            } else {
                p = DoublePolygon.simplify(p, 6, 0.0);
            }
            return p;
        } else {
            return raw;
        }
    }

    /**
     * Returns the internal array, NaN entries included, so writing to it changes this adjuster's
     * results.
     */
    public double[] getWidths() {
        return widths;
    }

    public double[] getFilteredWidths() {
        return Geometry.removeOutliers(widths);
    }

    /**
     * Builds a three-point line ordered as contour hit, axis point, contour hit. run relies on
     * this order to measure both halves and the width.
     */
    public DoublePolygon getTranservalAxis(int index, DoublePolygon axis, DoublePolygon contour, double angle) {
        DoublePolygon t = axis.getTransversalAxis(index, DELTA_TRANSVERSAL_AXIS, angle, true);
        FloatPoint c = t.getPoint(1);
        FloatPoint pA = DoublePolygon.getProjection(t.getPoint(2), c, contour);
        FloatPoint pB = DoublePolygon.getProjection(t.getPoint(0), c, contour);
        DoublePolygon d = new DoublePolygon(6);
        d.addPoint(pA);
        d.addPoint(c);
        d.addPoint(pB);
        return d;
    }

}
