/*
 * Static helpers for numeric arrays and plane geometry: distances and angles between points,
 * statistics that skip NaN, smoothing filters, histograms, peak finding, an FFT, interpolation,
 * resampling and type conversion. Most statistics first drop NaN entries with removeNullValues and
 * then work on that new array, so NaN marks a missing value and an all-NaN input falls back to a
 * default argument. arrayFilter picks a filter by an integer mode laid out like FILTER_NAME, and
 * getStat picks a statistic by an index laid out like STATISTIC_NAME; resample feeds weighted
 * windows into getStat. Apart from getHistogram, getHistoJackknife and the generic concatenate,
 * every method is static and no state is shared between calls.
 */
package iu.ducret.MicrobeJ;

import ij.IJ;
import ij.measure.CurveFitter;
import ij.util.Tools;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

public class Geometry {

    /**
     * The position of each name is the mode code arrayFilter takes: 0 returns the input, 1 to 4
     * are sliding-window mean, median, min and max, 5 is Douglas-Peucker and 6 to 8 are
     * Savitzky-Golay with polynomial order 2, 3 and 4.
     */
    public final static String[] FILTER_NAME = new String[] {"*none*", "Mean", "Median", "Min", "Max", "Douglas-Peucker", "SavitzkyGolay 2", "SavitzkyGolay 3", "SavitzkyGolay 4"};

    /**
     * The position of each name is the index getStat switches on; getStatIndex maps a name back to
     * its position, and index 0 ("default") makes getStat return NaN.
     */
    public final static String[] STATISTIC_NAME = new String[] {"default", "mean", "stdv", "max", "Q3", "median", "Q1", "min", "sum", "count", "percentage"};

    /**
     * Indices 1 to 9 line up with STATISTIC_NAME, but slot 0 reads "*none*" and there is no entry
     * for index 10 (percentage).
     */
    public final static String[] STATISTIC_NAME_NONE = new String[] {"*none*", "mean", "stdv", "max", "Q3", "median", "Q1", "min", "sum", "count"};

    /**
     * An instance is needed only for getHistogram, getHistoJackknife and the generic concatenate,
     * which are instance methods.
     */
    public Geometry() {
    }

    public static double getDist(FloatPoint p1, FloatPoint p2) {
        return getDist(p1.x, p1.y, p2.x, p2.y);
    }

    /**
     * Plain Euclidean distance; the argument order does not matter.
     */
    public static double getDist(double x1, double y1, double x2, double y2) {
        return Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    /**
     * The differences, squares and their sum are all computed in int before the square root widens
     * them, so the sum of the two squares must stay below Integer.MAX_VALUE or it wraps around.
     */
    public static double getDist(int x1, int y1, int x2, int y2) {
        return Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    /**
     * Absolute values fold every point into one quadrant before measuring the arc from the origin
     * (0, 0); angles are in radians as Math.cos expects.
     */
    public static double getArc(double r, double lat, double lon) {
        return getArc(r, 0, 0, Math.abs(lat), Math.abs(lon));
    }

    public static double getArc(double r, double lat1, double long1, double lat2, double long2) {
        // The argument of acos is the dot product of the unit vectors (cos lat·cos long, sin
        // lat·cos long, sin long) built from each pair, so the result is r times the angle between
        // the two directions.
        return r * Math.acos(
                Math.cos(lat1) * Math.cos(long1) * Math.cos(lat2) * Math.cos(long2) + Math.sin(lat1) * Math.cos(long1) * Math.sin(lat2) * Math.cos(long2) + Math.sin(long1) * Math.sin(long2));
    }

    /**
     * Unsigned angle at vertex b, in radians within [0, π].
     */
    public static double getAngle(FloatPoint a, FloatPoint b, FloatPoint c) {
        return Math.abs(getSignedAngle(a, b, c));
    }

    public static double getAngle(double ax, double ay, double bx, double by, double cx, double cy) {
        return Math.abs(getSignedAngle(ax, ay, bx, by, cx, cy));
    }

    /**
     * Unsigned form of the four-point angle below, in [0, π].
     */
    public static double getAngle(double ax, double ay, double bx, double by, double cx, double cy, double dx, double dy) {
        return Math.abs(getSignedAngle(ax, ay, bx, by, cx, cy, dx, dy));
    }

    public static double getSignedAngle(double ax, double ay, double bx, double by, double cx, double cy, double dx, double dy) {
        // Vector c→d is moved to start at b, so the result is the angle at b between ray b→a and
        // the direction of c→d; e.g. a=(1,0), b=(0,0), c=(5,5), d=(5,6) gives the angle between +x
        // and +y.
        return getSignedAngle(ax, ay, bx, by, bx + (dx - cx), by + (dy - cy));
    }

    public static double getSignedAngle(FloatPoint a, FloatPoint b, FloatPoint c) {
        return getSignedAngle(a.x, a.y, b.x, b.y, c.x, c.y);
    }

    /**
     * Returns a heading in degrees within [0, 360): a=(0,0), b=(1,0) gives 90 and b=(0,−1) gives
     * 0, so the angle is measured from the direction of decreasing y.
     */
    public static double getOrientation(FloatPoint a, FloatPoint b) {
        double r = getDist(a, b);
        // The reference point sits r above a on the y axis, so the three-point angle is measured
        // from that axis; the minus sign flips the turning direction.
        double o = -getSignedAngle(a.x, a.y - r, a.x, a.y, b.x, b.y);
        // Negative angles are wrapped by adding 360, e.g. −π/2 becomes 270.
        return o >= 0 ? o * 180 / Math.PI : 360 - Math.abs(o) * 180 / Math.PI;
    }

    // Angle at vertex b between a and c; the sign comes from the cross product (near-zero values count as collinear).
    public static double getSignedAngle(double ax, double ay, double bx, double by, double cx, double cy) {
        // a, b and c are the side lengths opposite the corners, so gamma below is the unsigned
        // angle at b by the law of cosines.
        double a = getDist(bx, by, cx, cy);
        double b = getDist(bx, by, ax, ay);
        double c = getDist(cx, cy, ax, ay);
        double gamma = Math.acos((a * a + b * b - c * c) / (2.0 * a * b));
        // Cross product of (b−c) and (a−b) divided by |ba|²; its sign tells on which side of the
        // line through a and b the point c lies, and the division makes the 0.01 cutoff relative
        // to the length of b→a.
        double det = ((by - cy) * (ax - bx) - (bx - cx) * (ay - by)) / (b * b);
        // Dot product of rays b→c and b→a over |ba|²; it is only consulted for collinear points,
        // to tell "same direction" (0) from "opposite" (π).
        double angle = ((by - cy) * (by - ay) - (bx - cx) * (ax - bx)) / (b * b);
        // Example: a=(1,0), b=(0,0), c=(1,0.005) gives det −0.005, which is cut to 0; the dot term
        // is 1, so the method returns 0 although gamma is about 0.005.
        det = Math.abs(det) < 0.01 ? 0 : det;
        if (det > 0) {
            return gamma;
        } else if (det < 0) {
            return -gamma;
        } else if (det == 0 && angle < 0) {
            return Math.PI;
        } else if (det == 0 && angle >= 0) {
            return 0;
        }
        // Reached only when det is NaN, for instance when a and b coincide and |ba|² is zero.
        return Double.NaN;
    }

    /**
     * Keeps the order of the non-NaN entries and always returns a new array, even when nothing was
     * removed; an all-NaN or empty input gives a zero-length array.
     */
    public static double[] removeNullValues(double[] array) {
        double[] nArray = new double[array.length];
        int counter = 0;
        for (int i = 0; i < array.length; i++) {
            if (!Double.isNaN(array[i])) {
                nArray[counter++] = array[i];
            }
        }
        return Arrays.copyOf(nArray, counter);
    }

    public static float[] removeNullValues(float[] array) {
        float[] nArray = new float[array.length];
        int counter = 0;
        for (int i = 0; i < array.length; i++) {
            if (!Float.isNaN(array[i])) {
                nArray[counter++] = array[i];
            }
        }
        return Arrays.copyOf(nArray, counter);
    }

    /**
     * The loop runs over x's length and skips indices past y's end, so the two output rows have
     * equal length, at most the shorter input; a pair is dropped if either value is NaN.
     */
    public static double[][] removeNullValues(double[] x, double[] y) {
        double[][] nArray = new double[2][x.length];
        int counter = 0;
        for (int i = 0; i < x.length; i++) {
            if (i < y.length && !Double.isNaN(x[i]) && !Double.isNaN(y[i])) {
                nArray[0][counter] = x[i];
                nArray[1][counter++] = y[i];
            }
        }
        nArray[0] = Arrays.copyOf(nArray[0], counter);
        nArray[1] = Arrays.copyOf(nArray[1], counter);
        return nArray;
    }

    public static double[][] keepValueWithin(double[] x, double[] y, double min, double max) {
        double[][] nArray = new double[2][x.length];
        int counter = 0;
        for (int i = 0; i < x.length; i++) {
            // The inclusive [min, max] window tests x only; y values are kept whatever their size.
            if (i < y.length && !Double.isNaN(x[i]) && !Double.isNaN(y[i]) && x[i] >= min && x[i] <= max) {
                nArray[0][counter] = x[i];
                nArray[1][counter++] = y[i];
            }
        }
        nArray[0] = Arrays.copyOf(nArray[0], counter);
        nArray[1] = Arrays.copyOf(nArray[1], counter);
        return nArray;
    }

    public static double[] reverse(double[] x) {
        double[] t = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            t[x.length - i - 1] = x[i];
        }
        return t;
    }

    /**
     * Reverses in place, unlike reverse, which returns a new array; a null array is ignored.
     */
    public static void reverse2(double[] array) {
        if (array == null) {
            return;
        }
        int i = 0;
        int j = array.length - 1;
        double tmp;
        while (j > i) {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }

    public static int[] reverse(int[] x) {
        int[] t = new int[x.length];
        for (int i = 0; i < x.length; i++) {
            t[x.length - i - 1] = x[i];
        }
        return t;
    }

    public static double[] abs(double[] x) {
        double[] t = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            t[i] = Math.abs(x[i]);
        }
        return t;
    }

    public static double[] reverseSign(double[] x) {
        double[] t = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            t[i] = -x[i];
        }
        return t;
    }

    /**
     * Linear blend: w = 1 gives a, w = 0 gives b, and w = 0.25 gives 0.25·a + 0.75·b.
     */
    public static double mean(double a, double b, double w) {
        return a * w + b * (1 - w);
    }

    public static double mean(double[] array) {
        return mean(array, Double.NaN);
    }

    /**
     * Averages only non-NaN entries, so [1, NaN, 3] gives 2; an empty or all-NaN array returns
     * defaultValue.
     */
    public static double mean(double[] array, double defaultValue) {
        double mean = 0;
        double counter = 0;
        for (int i = 0; i < array.length; i++) {
            if (!Double.isNaN(array[i])) {
                mean += array[i];
                counter++;
            }
        }
        return counter > 0 ? mean / counter : defaultValue;
    }

    public static float mean(float[] array) {
        return mean(array, Float.NaN);
    }

    /**
     * The running sum is kept in double and narrowed to float only at the end.
     */
    public static float mean(float[] array, float defaultValue) {
        double mean = 0;
        double counter = 0;
        for (int i = 0; i < array.length; i++) {
            if (!Float.isNaN(array[i])) {
                mean += array[i];
                counter++;
            }
        }
        return counter > 0 ? (float) (mean / counter) : defaultValue;
    }

    /**
     * An int converted to float is never NaN, so every element counts; the mean is rounded half
     * up, so [1, 2] gives 2.
     */
    public static int mean(int[] array, int defaultValue) {
        double mean = 0;
        double counter = 0;
        for (int i = 0; i < array.length; i++) {
            if (!Float.isNaN(array[i])) {
                mean += array[i];
                counter++;
            }
        }
        return counter > 0 ? (int) Math.round(mean / counter) : defaultValue;
    }

    /**
     * NaN entries are skipped, so an empty or all-NaN array sums to 0.
     */
    public static double sum(double[] array) {
        double sum = 0;
        for (int i = 0; i < array.length; i++) {
            if (!Double.isNaN(array[i])) {
                sum += array[i];
            }
        }
        return sum;
    }

    /**
     * Unlike the double overload, the sum is accumulated in float precision.
     */
    public static float sum(float[] array) {
        float sum = 0;
        for (int i = 0; i < array.length; i++) {
            if (!Float.isNaN(array[i])) {
                sum += array[i];
            }
        }
        return sum;
    }

    /**
     * Accumulates in long so sums of many large ints do not wrap around.
     */
    public static long sum(int[] array) {
        long sum = 0;
        for (int i = 0; i < array.length; i++) {
            sum += array[i];
        }
        return sum;
    }

    public static double error(double[] array) {
        return error(array, 0);
    }

    /**
     * Standard error of the mean: sample standard deviation over sqrt(n), with NaN skipped; [1, 3]
     * gives sqrt(2/1)/sqrt(2) = 1.
     */
    public static double error(double[] array, double defaultValue) {
        double mean = mean(array);
        double error = 0;
        double counter = 0;
        for (int i = 0; i < array.length; i++) {
            if (!Double.isNaN(array[i])) {
                error += Math.pow((array[i] - mean), 2);
                counter++;
            }
        }
        // With a single value counter − 1 is 0, so the result is 0/0, NaN; with no values
        // defaultValue is returned.
        return counter > 0 ? Math.sqrt( (error / (counter - 1))) / Math.sqrt(counter) : defaultValue;
    }

    /**
     * Square of the sample standard deviation (n − 1 divisor); no valid values give 0 through the
     * default.
     */
    public static double variance(double[] array) {
        return Math.pow(Geometry.stdev(array, 0), 2);
    }

    /**
     * Squares the float stdev, which divides by n rather than n − 1.
     */
    public static double variance(float[] array) {
        return Math.pow(Geometry.stdev(array, 0), 2);
    }

    public static double stdev(double[] array) {
        return stdev(array, 0);
    }

    /**
     * Sample standard deviation over non-NaN entries: [2, 4, 6] has squared deviations summing to
     * 8, 8/2 = 4, result 2.
     */
    public static double stdev(double[] array, double defaultValue) {
        double mean = mean(array);
        double stdev = 0;
        double counter = 0;
        for (int i = 0; i < array.length; i++) {
            if (!Double.isNaN(array[i])) {
                stdev += Math.pow((array[i] - mean), 2);
                counter++;
            }
        }
        // A single valid value gives 0/0, NaN; no valid values give defaultValue.
        return counter > 0 ? Math.sqrt( (stdev / (counter - 1))) : defaultValue;
    }

    public static float stdev(float[] array) {
        return stdev(array, 0);
    }

    /**
     * Divides by n, not n − 1 as the double overload does: [2, 4, 6] gives sqrt(8/3) ≈ 1.633.
     */
    public static float stdev(float[] array, float defaultValue) {
        double mean = mean(array);
        double stdev = 0;
        double counter = 0;
        for (int i = 0; i < array.length; i++) {
            if (!Float.isNaN(array[i])) {
                stdev += Math.pow((array[i] - mean), 2);
                counter++;
            }
        }
        return (float) (counter > 0 ? Math.sqrt( (stdev / (counter))) : defaultValue);
    }

    public static double getStat(int index, double[] array) {
        // Indices follow STATISTIC_NAME; 0 and any index outside 0..10 give NaN.
        switch (index) {
            case 0:
                return Double.NaN;
            case 1:
                return mean(array);
            case 2:
                return stdev(array);
            case 3:
                return max(array);
            case 4:
                return higherQuartile(array);
            case 5:
                return median(array);
            case 6:
                return lowerQuartile(array);
            case 7:
                return min(array);
            case 8:
                return sum(array);
            case 9:
                return count(array);
            case 10:
                return Geometry.percentage(array);
        }
        return Double.NaN;
    }

    /**
     * Only index 1 uses the weights (through meanW); every other statistic ignores them, so
     * resample's partial weights only matter for the mean.
     */
    public static double getStat(int index, double[] array, double[] weight) {
        switch (index) {
            case 0:
                return Double.NaN;
            case 1:
                return meanW(array, weight);
            case 2:
                return stdev(array);
            case 3:
                return max(array);
            case 4:
                return higherQuartile(array);
            case 5:
                return median(array);
            case 6:
                return lowerQuartile(array);
            case 7:
                return min(array);
            case 8:
                return sum(array);
            case 9:
                return count(array);
            case 10:
                return Geometry.percentage(array);
        }
        return Double.NaN;
    }

    /**
     * Exact, case-sensitive match; an unknown name maps to 0, for which getStat returns NaN.
     */
    public static int getStatIndex(String string) {
        for (int i = 0; i < STATISTIC_NAME.length; i++) {
            if (STATISTIC_NAME[i].equals(string)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * A null or empty array gives NaN instead of an exception, here and in last.
     */
    public static double first(double[] array) {
        return array != null && array.length > 0 ? array[0] : Double.NaN;
    }

    public static double last(double[] array) {
        return array != null && array.length > 0 ? array[array.length - 1] : Double.NaN;
    }

    public static double[] meanFilter(double[] array, double range) {
        return arrayFilter(array, 1, range);
    }

    public static double[] medianFilter(double[] array, double range) {
        return arrayFilter(array, 2, range);
    }

    public static double[] arrayFilter(float[] array, int mode, double range) {
        return arrayFilter(toDouble(array), mode, range);
    }

    /**
     * A range of 0 or less, or mode 0, returns the input array itself rather than a copy.
     */
    public static double[] arrayFilter(double[] array, int mode, double range) {
        if (range > 0) {
            double[] results = new double[array.length];
            // Only the window filters and Savitzky-Golay use this truncated width; Douglas-Peucker
            // gets range unchanged as its tolerance.
            int l = (int) range;
            if (mode == 0) {
                return array;
            } else if (mode == 5) {
                // Modes 5 to 8 replace the freshly allocated results array with the filter's own
                // output.
                results = DouglasPeucker(array, range);
            } else if (mode == 6) {
                results = SavitzkyGolay(array, l, 2);
            } else if (mode == 7) {
                results = SavitzkyGolay(array, l, 3);
            } else if (mode == 8) {
                results = SavitzkyGolay(array, l, 4);
            } else {
                for (int i = 0; i < array.length; i++) {
                    // The window is [i − l, i + l) clamped to the array, so l samples before i and
                    // l − 1 after; l = 2, i = 5 covers indices 3 to 6.
                    int i0 = Math.max(0, i - l);
                    int i1 = Math.min(array.length, i + l);
                    // NaN entries are dropped per window; a range below 1 truncates l to 0, every
                    // window is empty and each output becomes NaN.
                    double[] nArray = removeNullValues(Arrays.copyOfRange(array, i0, i1));
                    switch (mode) {
                        case 1:
                            results[i] = mean(nArray);
                            break;
                        case 2:
                            results[i] = median(nArray);
                            break;
                        case 3:
                            results[i] = min(nArray);
                            break;
                        case 4:
                            results[i] = max(nArray);
                            break;
                    }
                }
            }
            return results;
        }
        return array;
    }

    public static double[] SavitzkyGolay(double[] array, int size, int order) {
        SavitzkyGolayFilter sgf = new SavitzkyGolayFilter(size, size, order);
        double[] results = sgf.filterData(array);
        return results;
    }

    public static double[] DouglasPeucker(double[] y, double epsilon) {
        return DouglasPeucker(y, epsilon, 0);
    }

    /**
     * Arrays of two or fewer samples are returned unchanged; otherwise simplified points are found
     * and the removed samples are rebuilt.
     */
    public static double[] DouglasPeucker(double[] y, double epsilon, int fit) {
        if (y.length > 2) {
            double[] x = new double[y.length];
            double[] ind = new double[y.length];
            double minX = Geometry.min(y);
            double maxX = Geometry.max(y);
            for (int i = 0; i < y.length; i++) {
                // x is spaced evenly across [min(y), max(y)] so distances to chords are measured
                // with both axes in y's units; length 5 with min 0 and max 8 gives x = 0, 2, 4, 6,
                // 8.
                x[i] = minX + i * (maxX - minX) / (y.length - 1);
                ind[i] = i;
            }
            double[][] dp = DouglasPeucker(x, y, epsilon);
            double[] results = new double[y.length];
            // NaN marks samples dropped by the simplification; the first and last samples always
            // map back, so every NaN run lies between two kept samples when y is not constant.
            Arrays.fill(results, Double.NaN);
            for (int i = 0; i < dp[0].length; i++) {
                // Inverts the spacing above to recover the sample index; with the example spacing
                // x = 6 maps back to index 3.
                int ptIndex = (int) Math.round( (dp[0][i] - minX) * (y.length - 1) / (maxX - minX));
                results[ptIndex] = dp[1][i];
            }
            // fill the gaps between kept points with a fit, or linearly if the fit is poor
            int indFirst = -1;
            for (int i = 0; i < results.length; i++) {
                if (!Double.isNaN(results[i])) {
                    if (indFirst >= 0) {
                        if (i - indFirst > 0) {
                            // The fit uses indices indFirst to i − 1 with the original y values;
                            // fit is a CurveFitter fit-type code, and the two-argument overload
                            // passes 0, CurveFitter's straight line.
                            CurveFitter cFit = new CurveFitter(Arrays.copyOfRange(ind, indFirst, i), Arrays.copyOfRange(y, indFirst, i));
                            cFit.doFit(fit);
                            // A fit accepted with goodness above 0.95 overwrites both kept
                            // endpoints as well as the gap; otherwise the gap is a straight line
                            // between the two kept values.
                            if (cFit.getFitGoodness() > 0.95) {
                                double[] params = cFit.getParams();
                                for (int ii = indFirst; ii <= i; ii++) {
                                    results[ii] = cFit.f(params, ii);
                                }
                            } else {
                                for (int ii = indFirst; ii <= i; ii++) {
                                    double f = (double) (ii - indFirst) / (double) (i - indFirst);
                                    results[ii] = results[indFirst] * (1 - f) + results[i] * f;
                                }
                            }
                        }
                    }
                    // Resetting here means the next NaN starts a new gap anchored at this kept
                    // sample.
                    indFirst = -1;
                } else if (indFirst < 0) {
                    // The first NaN of a run anchors the gap on the kept sample just before it.
                    indFirst = i - 1;
                }
            }
            return results;
        }
        return y;
    }

    /**
     * Returns two rows, kept x and kept y, in input order; x and y need at least one element, and
     * two points come back as their endpoints.
     */
    public static double[][] DouglasPeucker(double[] x, double[] y, double epsilon) {
        double[][] dx = null;
        double dmax = 0;
        int index = -1;
        // Finds the interior point farthest from the chord joining the first and last points.
        for (int i = 1; i < x.length - 1; i++) {
            double d = pointToLineDistance(x[0], y[0], x[x.length - 1], y[y.length - 1], x[i], y[i]);
            if (d > dmax) {
                index = i;
                dmax = d;
            }
        }
        // A tolerance of 0 splits on any point off the chord; points exactly on it (distance 0)
        // never set index.
        if (dmax >= epsilon && index >= 0) {
            double[][] recResults1 = DouglasPeucker(Arrays.copyOfRange(x, 0, index + 1), Arrays.copyOfRange(y, 0, index + 1), epsilon);
            // Both halves share the split point, so the second half's first point is dropped when
            // the halves are joined below.
            double[][] recResults2 = DouglasPeucker(Arrays.copyOfRange(x, index, x.length), Arrays.copyOfRange(y, index, y.length), epsilon);
            dx = new double[2][];
            dx[0] = concatenate(recResults1[0], Arrays.copyOfRange(recResults2[0], 1, recResults2[0].length));
            dx[1] = concatenate(recResults1[1], Arrays.copyOfRange(recResults2[1], 1, recResults2[1].length));
        } else {
            dx = new double[2][2];
            dx[0][0] = x[0];
            dx[1][0] = y[0];
            dx[0][1] = x[x.length - 1];
            dx[1][1] = y[y.length - 1];
        }
        return dx;
    }

    /**
     * The first element is never added: results[i] is the sum of array[1..i], so [5, 1, 2] gives
     * [0, 1, 3]; a NaN makes every later value NaN.
     */
    public static double[] getCumulative(double[] array) {
        double[] results = new double[array.length];
        for (int i = 0; i < array.length; i++) {
            results[i] = i > 0 ? results[i - 1] + array[i] : 0;
        }
        return results;
    }

    public static float[] getCumulative(float[] array) {
        float[] results = new float[array.length];
        for (int i = 0; i < array.length; i++) {
            results[i] = i > 0 ? results[i - 1] + array[i] : 0;
        }
        return results;
    }

    /**
     * Differences of neighbours; a difference touching a NaN is NaN and is then filled from the
     * surrounding valid differences, e.g. [0, 1, 3, 6] gives [1, 1, 2, 3].
     */
    public static double[] getInvCumulative(double[] array) {
        double[] results = new double[array.length];
        if (array.length > 0) {
            for (int i = 1; i < array.length; i++) {
                if (!Double.isNaN(array[i]) && !Double.isNaN(array[i - 1])) {
                    results[i] = array[i] - array[i - 1];
                } else {
                    results[i] = Double.NaN;
                }
            }
            // The first slot copies the second difference; a one-element input gives [0].
            results[0] = (results.length > 1) ? results[1] : 0;
            results = getExtrapolatedValues(results);
        }
        return results;
    }

    /**
     * Interior NaN runs are filled linearly between the nearest valid neighbours, so [2, NaN, NaN,
     * 8] gives [2, 4, 6, 8]; leading and trailing NaN entries are left at the new array's 0.
     */
    public static double[] getExtrapolatedValues(double[] array) {
        int iLast = -1;
        double[] results = new double[array.length];
        for (int i = 0; i < array.length; i++) {
            if (!Double.isNaN(array[i])) {
                results[i] = array[i];
                if (iLast >= 0) {
                    for (int ii = iLast + 1; ii < i; ii++) {
                        double f = (double) (ii - iLast) / (double) (i - iLast);
                        results[ii] = array[iLast] * (1 - f) + array[i] * f;
                    }
                }
                iLast = i;
            }
        }
        return results;
    }

    /**
     * Perpendicular distance from p to the infinite line through a and b, the cross product over
     * |ab|; if a and b coincide the division is by zero.
     */
    public static double pointToLineDistance(double ax, double ay, double bx, double by, double px, double py) {
        return Math.abs(((px - ax) * (by - ay) - (py - ay) * (bx - ax))) / Math.sqrt( ((bx - ax) * (bx - ax) + (by - ay) * (by - ay)));
    }

    /**
     * Booleans become 0/1, are averaged, and come back true above 0.5, so a window is true only
     * when more than half its entries are true.
     */
    public static boolean[] meanFilter(boolean[] array, double range) {
        return toBoolean(arrayFilter(toDouble(array), 1, range));
    }

    /**
     * With an even window the median of 0s and 1s can be 0.5, which maps to false.
     */
    public static boolean[] medianFilter(boolean[] array, double range) {
        return toBoolean(arrayFilter(toDouble(array), 2, range));
    }

    /**
     * True only where every entry in the window is true, so true runs shrink.
     */
    public static boolean[] minFilter(boolean[] array, double range) {
        return toBoolean(arrayFilter(toDouble(array), 3, range));
    }

    /**
     * True where any entry in the window is true, so true runs grow.
     */
    public static boolean[] maxFilter(boolean[] arr, double range) {
        return toBoolean(arrayFilter(toDouble(arr), 4, range));
    }

    public static double meanW(double[] x, double[] y) {
        return meanW(x, y, Double.NaN);
    }

    /**
     * Weighted mean sum(x·w)/sum(w) over pairs with neither value NaN: x = [1, 3], w = [1, 3]
     * gives 10/4 = 2.5; y must be at least as long as x, and a weight sum of 0 or less returns
     * defaultValue.
     */
    public static double meanW(double[] x, double[] y, double defaultValue) {
        double sum = 0;
        double counter = 0;
        for (int i = 0; i < x.length; i++) {
            if (!Double.isNaN(x[i]) && !Double.isNaN(y[i])) {
                sum += x[i] * y[i];
                counter += y[i];
            }
        }
        return counter > 0 ? sum / counter : defaultValue;
    }

    public static double median(double[] array) {
        return median(array, Double.NaN);
    }

    /**
     * Works on a sorted NaN-free copy, so the caller's array keeps its order; [3, 1, 2, NaN] sorts
     * to [1, 2, 3] and gives 2, and an even count averages the two middle values.
     */
    public static double median(double[] array, double defaultValue) {
        double[] t = removeNullValues(array);
        if (t.length > 1) {
            Arrays.sort(t);
            if (t.length % 2 == 1) {
                return t[ (t.length + 1) / 2 - 1];
            } else {
                return (t[ (t.length / 2) - 1] + t[t.length / 2]) / 2.0;
            }
        } else if (t.length > 0) {
            return t[0];
        } else {
            return defaultValue;
        }
    }

    /**
     * The float overload follows the same rules; the even-count average is done in float.
     */
    public static float median(float[] array, float defaultValue) {
        float[] t = removeNullValues(array);
        if (t.length > 1) {
            Arrays.sort(t);
            if (t.length % 2 == 1) {
                return t[ (t.length + 1) / 2 - 1];
            } else {
                return (t[ (t.length / 2) - 1] + t[t.length / 2]) / 2f;
            }
        } else if (t.length > 0) {
            return t[0];
        } else {
            return defaultValue;
        }
    }

    /**
     * Sorts the caller's array in place; an even count averages with integer division, so [1, 2]
     * gives 1.
     */
    public static int median(int[] array, int defaultValue) {
        if (array.length > 1) {
            Arrays.sort(array);
            if (array.length % 2 == 1) {
                return array[ (array.length + 1) / 2 - 1];
            } else {
                return (array[ (array.length / 2) - 1] + array[array.length / 2]) / 2;
            }
        } else if (array.length > 0) {
            return array[0];
        } else {
            return defaultValue;
        }
    }

    public static double amplitude(double[] array) {
        return amplitude(array, 0);
    }

    /**
     * Spread max − min of non-NaN values; a single value gives 0 and no values give defaultValue.
     */
    public static double amplitude(double[] array, double defaultValue) {
        double[] t = removeNullValues(array);
        if (t.length >= 1) {
            Arrays.sort(t);
            return t[t.length - 1] - t[0];
        } else {
            return defaultValue;
        }
    }

    /**
     * Sorts the caller's array in place to read the smallest value; an empty array gives 0.
     */
    public static int min(int[] array) {
        if (array.length > 0) {
            Arrays.sort(array);
            return array[0];
        } else {
            return 0;
        }
    }

    public static double min(double[] array) {
        return min(array, Double.NaN);
    }

    public static double min(double[] array, double defaultValue) {
        return minOffset(array, 0, defaultValue);
    }

    public static double minOffset(double[] array, int n) {
        return minOffset(array, n, Double.NaN);
    }

    /**
     * n-th smallest non-NaN value, 0-based: [5, NaN, 1, 3] with n = 1 gives 3; n at or past the
     * number of valid values returns defaultValue, and n must not be negative.
     */
    public static double minOffset(double[] array, int n, double defaultValue) {
        double[] t = removeNullValues(array);
        if (t.length >= 1) {
            if (n >= t.length) {
                return defaultValue;
            }
            Arrays.sort(t);
            return t[n];
        } else {
            return defaultValue;
        }
    }

    /**
     * First index of the smallest non-NaN value, as the strict comparison keeps the earliest tie;
     * an empty or all-NaN array gives 0.
     */
    public static int minIndex(double[] array) {
        double min_value = Double.MAX_VALUE;
        int arg_min = -1;
        for (int i = 0; i < array.length; i++) {
            if (!Double.isNaN(array[i])) {
                if (array[i] < min_value) {
                    arg_min = i;
                    min_value = array[i];
                }
            }
        }
        return arg_min >= 0 ? arg_min : 0;
    }

    /**
     * Returns {row, column} of the smallest non-NaN value, or {0, 0} when there is none.
     */
    public static int[] minIndex(double[][] array) {
        double min_value = Double.MAX_VALUE;
        int[] arg_min = new int[2];
        arg_min[0] = -1;
        arg_min[1] = -1;
        for (int i = 0; i < array.length; i++) {
            for (int ii = 0; ii < array[i].length; ii++) {
                if (!Double.isNaN(array[i][ii])) {
                    if (array[i][ii] < min_value) {
                        arg_min[0] = i;
                        arg_min[1] = ii;
                        min_value = array[i][ii];
                    }
                }
            }
        }
        arg_min[0] = arg_min[0] >= 0 ? arg_min[0] : 0;
        arg_min[1] = arg_min[1] >= 0 ? arg_min[1] : 0;
        return arg_min;
    }

    public static float min(float[] array) {
        return min(array, Float.NaN);
    }

    /**
     * Float counterpart of the double min, with its own NaN-free sorted copy.
     */
    public static float min(float[] array, float defaultValue) {
        float[] t = removeNullValues(array);
        if (t.length > 0) {
            Arrays.sort(t);
            return t[0];
        } else {
            return defaultValue;
        }
    }

    /**
     * Sorts the caller's array in place.
     */
    public static int min(int[] array, int defaultValue) {
        if (array.length > 0) {
            Arrays.sort(array);
            return array[0];
        } else {
            return defaultValue;
        }
    }

    /**
     * Sorts the caller's array in place to read the largest value; an empty array gives 0.
     */
    public static int max(int[] array) {
        if (array.length > 0) {
            Arrays.sort(array);
            return array[array.length - 1];
        } else {
            return 0;
        }
    }

    public static double max(double[] array) {
        return max(array, Double.NaN);
    }

    public static double max(double[] array, double defaultValue) {
        return maxOffset(array, 0, defaultValue);
    }

    public static double maxOffset(double[] array, int n) {
        return maxOffset(array, n, Double.NaN);
    }

    /**
     * n-th largest non-NaN value: [5, 1, 3] with n = 1 gives 3; n at or past the number of valid
     * values returns defaultValue.
     */
    public static double maxOffset(double[] array, int n, double defaultValue) {
        double[] t = removeNullValues(array);
        if (t.length - 1 - n >= 0) {
            Arrays.sort(t);
            return t[t.length - 1 - n];
        } else {
            return defaultValue;
        }
    }

    public static float max(float[] array) {
        return max(array, Float.NaN);
    }

    /**
     * Float counterpart of the double max, with its own NaN-free sorted copy.
     */
    public static float max(float[] array, float defaultValue) {
        float[] t = removeNullValues(array);
        if (t.length > 0) {
            Arrays.sort(t);
            return t[t.length - 1];
        } else {
            return defaultValue;
        }
    }

    /**
     * Sorts the caller's array in place.
     */
    public static int max(int[] array, int defaultValue) {
        if (array.length > 0) {
            Arrays.sort(array);
            return array[array.length - 1];
        } else {
            return defaultValue;
        }
    }

    /**
     * The search starts from 0, so only values strictly above 0 can be picked and −1 comes back
     * when none is; callers must handle −1.
     */
    public static int maxIndex(double[] array) {
        double max_value = 0;
        int arg_max = -1;
        for (int i = 0; i < array.length; i++) {
            if (!Double.isNaN(array[i])) {
                if (array[i] > max_value) {
                    arg_max = i;
                    max_value = array[i];
                }
            }
        }
        return arg_max;
    }

    /**
     * The running maximum starts at 0, so the result is never below 0 and an array of only
     * negative values gives 0.
     */
    public static double max(double[][] array) {
        double max_value = 0;
        for (int i = 0; i < array.length; i++) {
            for (int ii = 0; ii < array[i].length; ii++) {
                if (!Double.isNaN(array[i][ii])) {
                    max_value = Math.max(array[i][ii], max_value);
                }
            }
        }
        return max_value;
    }

    public static float max(float[][] array) {
        float max_value = 0;
        for (int i = 0; i < array.length; i++) {
            for (int ii = 0; ii < array[i].length; ii++) {
                if (!Float.isNaN(array[i][ii])) {
                    max_value = Math.max(array[i][ii], max_value);
                }
            }
        }
        return max_value;
    }

    /**
     * NaN values are skipped; when nothing valid is found the result is 0 instead of
     * Double.MAX_VALUE.
     */
    public static double min(double[][] array) {
        double min_value = Double.MAX_VALUE;
        for (int i = 0; i < array.length; i++) {
            for (int ii = 0; ii < array[i].length; ii++) {
                if (!Double.isNaN(array[i][ii])) {
                    min_value = Math.min(array[i][ii], min_value);
                }
            }
        }
        return min_value != Double.MAX_VALUE ? min_value : 0;
    }

    public static float min(float[][] array) {
        float min_value = Float.MAX_VALUE;
        for (int i = 0; i < array.length; i++) {
            for (int ii = 0; ii < array[i].length; ii++) {
                if (!Float.isNaN(array[i][ii])) {
                    min_value = Math.min(array[i][ii], min_value);
                }
            }
        }
        return min_value != Float.MAX_VALUE ? min_value : 0;
    }

    /**
     * Range of the non-NaN values; with none, the no-argument Range is returned.
     */
    public static Range range(double[] array) {
        double[] t = removeNullValues(array);
        if (t.length > 0) {
            Arrays.sort(t);
            return new Range(t[0], t[t.length - 1]);
        } else {
            return new Range();
        }
    }

    /**
     * Returned as double so getStat can hand it back like the other statistics.
     */
    public static double count(double[] array) {
        return removeNullValues(array).length;
    }

    /**
     * Share of non-NaN entries in percent: [1, NaN, 3, NaN] gives 50; an empty array gives 0/0,
     * NaN.
     */
    public static double percentage(double[] array) {
        double counter = array.length;
        return removeNullValues(array).length / counter * 100;
    }

    /**
     * Works on a sorted NaN-free copy; a single value is returned as is and no values give NaN.
     */
    public static double lowerQuartile(double[] array) {
        double[] t = removeNullValues(array);
        if (t.length > 1) {
            Arrays.sort(t);
            if (t.length % 4 == 0) {
                // For counts divisible by 4 the two values around the quarter point are averaged:
                // 8 values give (t[1] + t[2]) / 2.
                return (t[(t.length >> 2) - 1] + t[t.length >> 2]) / 2;
            } else {
                // t.length / 4 is integer division, so ceil and floor give the same index and the
                // weights reduce to 1 and 0; 5 values give t[1].
                return t[(int) Math.ceil(t.length / 4)] * (1 - (t.length / 4 - Math.ceil(t.length / 4))) + t[(int) Math.floor(t.length / 4)] * (t.length / 4 - Math.ceil(t.length / 4));
            }
        } else if (t.length > 0) {
            return t[0];
        } else {
            return Double.NaN;
        }
    }

    /**
     * The lower-quartile rule applied to the descending copy: 8 values average the 2nd and 3rd
     * largest, and 5 values give the 2nd largest.
     */
    public static double higherQuartile(double[] array) {
        double[] t = removeNullValues(array);
        if (t.length > 1) {
            Arrays.sort(t);
            double[] reverse = reverse(t);
            if (reverse.length % 4 == 0) {
                return (reverse[ (reverse.length >> 2) - 1] + reverse[reverse.length >> 2]) / 2;
            } else {
                return reverse[ (int) Math.ceil(reverse.length / 4)] * (1 - (reverse.length / 4 - Math.ceil(reverse.length / 4))) + reverse[ (int) Math.floor(reverse.length / 4)] * (reverse.length / 4 - Math.ceil(reverse.length / 4));
            }
        } else if (t.length > 0) {
            return t[0];
        } else {
            return Double.NaN;
        }
    }

    /**
     * Upper quartile minus lower quartile, each computed with the same rules as lowerQuartile and
     * higherQuartile on one sorted copy.
     */
    public static double interQuartile(double[] array) {
        double[] t = removeNullValues(array);
        if (t.length > 1) {
            Arrays.sort(t);
            double min;
            if (t.length % 4 == 0) {
                min = (t[(t.length >> 2) - 1] + t[t.length >> 2]) / 2;
            } else {
                min = (t[(int) Math.ceil(t.length / 4)] * (1 - (t.length / 4 - Math.ceil(t.length / 4))) + t[(int) Math.floor(t.length / 4)] * (t.length / 4 - Math.ceil(t.length / 4)));
            }
            double[] reverse = reverse(t);
            double max;
            if (reverse.length % 4 == 0) {
                max = (reverse[ (reverse.length >> 2) - 1] + reverse[reverse.length >> 2]) / 2;
            } else {
                max = (reverse[ (int) Math.ceil(reverse.length / 4)] * (1 - (reverse.length / 4 - Math.ceil(reverse.length / 4))) + reverse[ (int) Math.floor(reverse.length / 4)] * (reverse.length / 4 - Math.ceil(reverse.length / 4)));
            }
            return max - min;
        } else if (t.length > 0) {
            return t[0];
        } else {
            return Double.NaN;
        }
    }

    /**
     * Sorts the caller's array in place; the average for counts divisible by 4 uses integer
     * division.
     */
    public static int lowerQuartile(int[] array) {
        if (array.length > 1) {
            Arrays.sort(array);
            if (array.length % 4 == 0) {
                return (array[ (array.length >> 2) - 1] + array[array.length >> 2]) / 2;
            } else {
                return (int) (array[ (int) Math.ceil(array.length / 4)] * (1 - (array.length / 4 - Math.ceil(array.length / 4))) + array[ (int) Math.floor(array.length / 4)] * (array.length / 4 - Math.ceil(array.length / 4)));
            }
        } else if (array.length > 0) {
            return array[0];
        } else {
            return 0;
        }
    }

    /**
     * Sorts the caller's array in place before the descending copy is taken.
     */
    public static int higherQuartile(int[] array) {
        if (array.length > 1) {
            Arrays.sort(array);
            int[] reverse = reverse(array);
            if (reverse.length % 4 == 0) {
                return (reverse[ (reverse.length >> 2) - 1] + reverse[reverse.length >> 2]) / 2;
            } else {
                return (int) (reverse[ (int) Math.ceil(reverse.length / 4)] * (1 - (reverse.length / 4 - Math.ceil(reverse.length / 4))) + reverse[ (int) Math.floor(reverse.length / 4)] * (reverse.length / 4 - Math.ceil(reverse.length / 4)));
            }
        } else if (array.length > 0) {
            return array[0];
        } else {
            return 0;
        }
    }

    /**
     * true becomes 1 and false 0, the form the boolean filters average.
     */
    public static double[] toDouble(boolean[] array) {
        double[] results = new double[array.length];
        for (int i = 0; i < array.length; i++) {
            results[i] = array[i] ? 1 : 0;
        }
        return results;
    }

    /**
     * Values above 0.5 become true; NaN compares false and becomes false.
     */
    public static boolean[] toBoolean(double[] array) {
        boolean[] results = new boolean[array.length];
        for (int i = 0; i < array.length; i++) {
            results[i] = (array[i] > 0.5);
        }
        return results;
    }

    /**
     * Row 0 holds x and row 1 y, and row 1 must be at least as long as row 0. The means skip NaN
     * but the sums do not, so any NaN gives NaN, as does a row with zero variance.
     */
    public static double getPearsonCoefficient(double[][] array) {
        if (array.length > 0 && array[0].length > 0) {
            double r = 0;
            double mX = mean(array[0]);
            double mY = mean(array[1]);
            double dX = 0;
            double dY = 0;
            double dXY = 0;
            for (int i = 0; i < array[0].length; i++) {
                dXY += (array[0][i] - mX) * (array[1][i] - mY);
                dX += Math.pow(array[0][i] - mX, 2);
                dY += Math.pow(array[1][i] - mY, 2);
            }
            r = dXY / (Math.sqrt(dX) * Math.sqrt(dY));
            return r;
        }
        return Double.NaN;
    }

    public static int[] getHisto(int[] data, int nBins) {
        int[] histo = new int[nBins];
        for (int i = 0; i < data.length; i++) {
            // Groups consecutive entries by position: i·nBins/data.length is integer division, so
            // 10 entries into 5 bins put entries 0–1 in bin 0 and 2–3 in bin 1; each bin sums the
            // entries' values.
            int index = (int) Math.ceil( (i * nBins / data.length));
            histo[index] += data[i];
        }
        return histo;
    }

    /**
     * First bin with a positive count, or 0 when every bin is empty.
     */
    public static int getHistoMinIndex(int[] histo) {
        for (int i = 0; i < histo.length; i++) {
            if (histo[i] > 0) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Last bin with a positive count, or 0 when every bin is empty.
     */
    public static int getHistoMaxIndex(int[] histo) {
        int max = 0;
        for (int i = 0; i < histo.length; i++) {
            if (histo[i] > 0) {
                max = i;
            }
        }
        return max;
    }


    public static int getHistoMedianIndex(int[] histo) {
        return getHistoIndex(histo, 0.5);
    }

    public static int getHistoFirstQuartileIndex(int[] histo) {
        return getHistoIndex(histo, 0.25);
    }

    public static int getHistoThirdQuartileIndex(int[] histo) {
        return getHistoIndex(histo, 0.75);
    }

    public static int[] getHistoOutliersRange(int[] histo) {
        return getHistoOutliersRange(histo, 1.5);
    }

    /**
     * Tukey-style fences in bin units: q1 = 10, q3 = 20 and m = 1.5 give [−5, 35], clamped to [0,
     * 35]; an upper fence past the last bin becomes histo.length, which callers use as an
     * exclusive end.
     */
    public static int[] getHistoOutliersRange(int[] histo, double m) {
        int[] histoR = new int[2];
        int q1 = getHistoIndex(histo, 0.25);
        int q3 = getHistoIndex(histo, 0.75);
        histoR[0] = (int) Math.round(q1 - m * (q3 - q1));
        histoR[1] = (int) Math.round(q3 + m * (q3 - q1));
        histoR[0] = histoR[0] < 0 ? 0 : histoR[0];
        histoR[1] = histoR[1] > histo.length - 1 ? histo.length : histoR[1];
        return histoR;
    }

    /**
     * First bin where the running count exceeds (total + 1)·percentage: [2, 3, 5] at 0.5 needs
     * more than 5.5, so counts 2, 5, 10 give bin 2; if the threshold is never passed, as with
     * all-empty bins, 0 is returned.
     */
    public static int getHistoIndex(int[] histo, double percentage) {
        double t = (sum(histo) + 1) * percentage;
        double counter = 0;
        for (int i = 0; i < histo.length; i++) {
            counter += histo[i];
            if (counter > t) {
                return i;
            }
        }
        return 0;
    }

    /**
     * True when any value lies outside [Q1 − 1.5·(Q3 − Q1), Q3 + 1.5·(Q3 − Q1)]; NaN entries never
     * compare and are never flagged.
     */
    public static boolean containsOutliers(double[] array) {
        double median = Geometry.lowerQuartile(array);
        double iqr = Geometry.higherQuartile(array);
        for (int i = 0; i < array.length; i++) {
            if (array[i] < (median - 1.5 * (iqr - median)) || array[i] > (iqr + 1.5 * (iqr - median))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps values inside the same fences, inclusive, in their original order; NaN entries fail
     * both tests and are dropped.
     */
    public static double[] removeOutliers(double[] array) {
        double t_min = Geometry.lowerQuartile(array);
        double t_max = Geometry.higherQuartile(array);
        double[] narray = new double[array.length];
        int counter = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i] >= (t_min - 1.5 * (t_max - t_min)) && array[i] <= (t_max + 1.5 * (t_max - t_min))) {
                narray[counter++] = array[i];
            }
        }
        return Arrays.copyOf(narray, counter);
    }

    /**
     * Only one side is trimmed: min = true keeps bins from the lower fence to the end, min = false
     * keeps bins from 0 up to, but not including, the upper fence; all other bins are 0.
     */
    public static int[] removeOutliers(int[] histo, double m, boolean min) {
        int[] nhisto = new int[histo.length];
        int[] histoR = getHistoOutliersRange(histo, m);
        Arrays.fill(nhisto, 0);
        histoR[0] = !min ? 0 : histoR[0];
        histoR[1] = !min ? histoR[1] : histo.length;
        for (int i = histoR[0]; i < histoR[1]; i++) {
            nhisto[i] = histo[i];
        }
        return nhisto;
    }

    /**
     * Draws nKjackknife random histograms of `percentage` samples each, with replacement, and
     * returns rows {mean fraction per bin, standard deviation per bin, bin lower edges}.
     */
    public double[][] getHistoJackknife(double[] data, double min, double max, int nBins, int percentage, int nKjackknife) {
        double[][] data_histograms = new double[nKjackknife][nBins];
        double[][] histogram = new double[3][nBins];
        String string = "i";
        String line = "";
        for (int b = 0; b < nBins; b++) {
            string += "\tc" + (b + 1);
        }
        // Sets the column headings of ImageJ's text output to i, c1, c2 and so on as a side
        // effect.
        IJ.setColumnHeadings(string);
        for (int j = 0; j < nKjackknife; j++) {
            double[][] histogram_k = getHistogram(data, min, max, nBins, true, percentage);
            line = Integer.toString(j);
            for (int b = 0; b < nBins; b++) {
                // Dividing by the number of draws turns counts into fractions, so each resampled
                // histogram sums to at most 1.
                data_histograms[j][b] = histogram_k[0][b] / percentage;
                line += "\t" + histogram_k[0][b] / percentage;
            }
            if (j == 0) {
                for (int b = 0; b < nBins; b++) {
                    // Every resample uses the same edges, so copying them from the first is
                    // enough.
                    histogram[2][b] = histogram_k[1][b];
                }
            }
        }
        for (int b = 0; b < nBins; b++) {
            histogram[0][b] = 0;
            histogram[1][b] = 0;
        }
        for (int i = 0; i < nKjackknife; i++) {
            for (int b = 0; b < nBins; b++) {
                histogram[0][b] += data_histograms[i][b];
            }
        }
        line = "m";
        for (int b = 0; b < nBins; b++) {
            histogram[0][b] /= nKjackknife;
            line += "\t" + histogram[0][b];
        }
        line = "std";
        for (int j = 0; j < nKjackknife; j++) {
            for (int b = 0; b < nBins; b++) {
                histogram[1][b] += (data_histograms[j][b] - histogram[0][b]) * (data_histograms[j][b] - histogram[0][b]);
            }
        }
        for (int b = 0; b < nBins; b++) {
            // Divides by the number of resamples, the population form of the standard deviation.
            histogram[1][b] = Math.sqrt(histogram[1][b] / nKjackknife);
            line += "\t" + histogram[1][b];
        }
        return histogram;
    }

    public double[][] getHistogram(double[] data, double min, double max, int nBins) {
        return getHistogram(data, min, max, nBins, false, 0);
    }

    /**
     * Row 0 holds counts and row 1 lower bin edges. In random mode `percentage` indices are drawn
     * with replacement, but the i < data.length test caps the draws at the data length.
     */
    public double[][] getHistogram(double[] data, double min, double max, int nBins, boolean random, int percentage) {
        int n = data.length;
        double[][] histogram = new double[2][nBins];
        Random generator = new Random();
        for (int b = 0; b < nBins; b++) {
            histogram[0][b] = 0;
            histogram[1][b] = min + (max - min) / nBins * b;
        }
        for (int i = 0; i < (random ? percentage : n); i++) {
            if (i < data.length) {
                int itemp = random ? generator.nextInt(n) : i;
                for (int b = 0; b < nBins; b++) {
                    // Bin b covers [edge b, edge b+1), and the last bin also takes everything at
                    // or above its lower edge: min 0, max 10, 5 bins puts 3.0 in bin 1 and both 10
                    // and 12 in bin 4; values below min are not counted.
                    if (data[itemp] >= (min + (max - min) / nBins * b) && (b == nBins - 1 || data[itemp] < (min + (max - min) / nBins * (b + 1)))) {
                        histogram[0][b] += 1;
                    }
                }
            }
        }
        return histogram;
    }

    public static int[] getLocalMaxima(double[] y) {
        ArrayList<Integer> localMax = new ArrayList<Integer>();
        ArrayList<Integer> localMin = new ArrayList<Integer>();
        if (y.length > 1) {
            double diff = 0;
            // The first step's direction seeds the comparison; diff is positive when the series
            // falls.
            double last_diff = y[0] - y[1];
            int last_slope, slope;
            int counter = 0;
            int i = 1;
            while (i < y.length - 1) {
                diff = 0;
                counter = 0;
                // step over flat runs; counter keeps their length to center the extremum
                while (diff == 0 && i < y.length - 1) {
                    counter++;
                    i++;
                    diff = y[i - 1] - y[i];
                }
                // slope is 1 for a falling step, −1 for a rising one and 0 only when the flat run
                // reached the end.
                slope = diff > 0 ? 1 : diff < 0 ? -1 : 0;
                last_slope = last_diff > 0 ? 1 : last_diff < 0 ? -1 : 0;

                // A turn is recorded only when the new slope is non-zero, so a rise into a flat
                // tail produces nothing.
                if (last_slope != slope && slope != 0) {
                    // Centers the turn on a plateau: y = [0, 2, 2, 2, 1] reaches i = 4 with
                    // counter = 3, giving index 2, the middle of the flat top; without a plateau
                    // counter is 1 and the index is the vertex i − 1.
                    int index = i - 1 - counter / 2;
                    if (last_slope == 1) {
                        localMax.add(index);
                    } else {
                        localMin.add(index);
                    }
                }
                last_diff = diff;
            }
        }
        // Only localMin is returned; it holds turns from rising (last_slope −1) to falling, i.e.
        // peaks, plus turns out of a flat start, while falls into rises go to localMax.
        int[] results = new int[localMin.size()];
        for (int i = 0; i < results.length; i++) {
            results[i] = localMin.get(i);
        }
        return results;
    }

    // Returns maxima positions sorted by decreasing value; edge maxima are kept when getAboveThreshold is false.
    public static int[] findMaxima(double[] data, double threshold, boolean getAboveThreshold) {
        final boolean includeEdges = !getAboveThreshold;
        final int maxSize = data.length;
        if (maxSize < 2) {
            return new int[] {};
        }
        // A negative threshold is treated as 0.
        if (threshold < 0) {
            threshold = 0;
        }
        int[] dataMaxPos = new int[maxSize];
        double v = data[0];
        double vMinSoFar = v;
        double vMaxSoFar = v;
        // Index of the current rise's highest sample, kept after the loop so a maximum still
        // rising at the end can be added as an edge maximum.
        int isMaxOrMin = -1;
        int iMaxTemp = 0;
        // With edges included the scan starts in the rising state, so a maximum at the start needs
        // no prior rise above a minimum.
        int iMaxOrMin = includeEdges ? 1 : 0;
        int nMaxOrMin = 0;
        for (int i = 1; i < maxSize; i++) {
            v = data[i];
            // A peak candidate is armed once the value climbs more than threshold above the
            // running minimum.
            if (v > vMinSoFar + threshold) {
                iMaxOrMin = 1;
            }
            if (v > vMaxSoFar && iMaxOrMin == 1) {
                vMaxSoFar = v;
                iMaxTemp = i;
            }
            if (iMaxOrMin == 1) {
                isMaxOrMin = iMaxTemp;
            }
            // The candidate is confirmed once the value drops more than threshold below the
            // running maximum; with threshold 1, [0, 3, 2.5, 0] confirms index 1 only when the 0
            // arrives.
            if (v < vMaxSoFar - threshold && iMaxOrMin == 1) {
                dataMaxPos[nMaxOrMin] = iMaxTemp;
                nMaxOrMin = nMaxOrMin + 1;
                iMaxOrMin = 0;
                vMinSoFar = v;
                vMaxSoFar = v;
            }
            // While no candidate is armed the running maximum follows the new minimum, so the next
            // rise is measured from the latest valley.
            if (v < vMinSoFar) {
                vMinSoFar = v;
                if (iMaxOrMin == 0) {
                    vMaxSoFar = v;
                }
            }
        }
        if (includeEdges) {
            // Adds the last candidate when it differs from the last confirmed peak, e.g. a maximum
            // at the final sample.
            if (nMaxOrMin > 0 && dataMaxPos[nMaxOrMin - 1] != isMaxOrMin) {
                dataMaxPos[nMaxOrMin++] = isMaxOrMin;
            }
            // With nothing confirmed, the candidate is kept if the overall swing reaches the
            // threshold: [0, 3, 0] with threshold 3 never drops strictly below 0 but swings by
            // exactly 3, so index 1 is returned.
            if (nMaxOrMin == 0 && vMaxSoFar - vMinSoFar >= threshold) {
                dataMaxPos[nMaxOrMin++] = isMaxOrMin;
            }
        }
        int[] xyTemp = new int[nMaxOrMin];
        System.arraycopy(dataMaxPos, 0, xyTemp, 0, nMaxOrMin);
        dataMaxPos = xyTemp;
        nMaxOrMin = dataMaxPos.length;
        double[] dataMaxOrMin = new double[nMaxOrMin];
        for (int i = 0; i < nMaxOrMin; i++) {
            int nextI = dataMaxPos[i];
            double value = nextI;
            // Each equal right-hand neighbour adds 0.5, moving a flat top to its middle: equal
            // values at 4 to 7 give 4 + 1.5, truncated to 5.
            while (nextI < maxSize - 1 && data[nextI] == data[nextI + 1]) {
                nextI++;
                value += 0.5;
            }
            dataMaxPos[i] = (int) value;
            dataMaxOrMin[i] = data[dataMaxPos[i]];
        }
        // Tools.rank returns indices in ascending order of value, so filling rmax from the end
        // gives descending order.
        int[] rank = Tools.rank(dataMaxOrMin);
        int[] rmax = new int[nMaxOrMin];
        for (int i = 0; i < nMaxOrMin; i++) {
            rmax[nMaxOrMin - i - 1] = dataMaxPos[rank[i]];
        }
        return rmax;
    }

    /**
     * Maps values onto [0, 1] using the non-NaN min and max: [2, 4, 6] gives [0, 0.5, 1]; NaN
     * stays NaN and a constant array gives 0/0, NaN, everywhere.
     */
    public static double[] normalize(double[] y) {
        double min = min(y);
        double max = max(y);
        double[] y_norm = new double[y.length];
        for (int i = 0; i < y.length; i++) {
            y_norm[i] = (y[i] - min) / (max - min);
        }
        return y_norm;
    }

    /**
     * Reversed scaling: [2, 4, 6] gives [1, 0.5, 0].
     */
    public static double[] normalizeInv(double[] y) {
        double min = min(y);
        double max = max(y);
        double[] y_norm = new double[y.length];
        for (int i = 0; i < y.length; i++) {
            y_norm[i] = 1 - (y[i] - min) / (max - min);
        }
        return y_norm;
    }

    /**
     * Java bytes are signed, so values stay within −128 to 127; null gives an empty array.
     */
    public static double[] toDouble(byte[] y) {
        if (y == null) {
            return new double[0];
        }
        double[] r = new double[y.length];
        for (int i = 0; i < y.length; i++) {
            r[i] = y[i];
        }
        return r;
    }

    public static double[] toDouble(float[] y) {
        if (y == null) {
            return new double[0];
        }
        double[] r = new double[y.length];
        for (int i = 0; i < y.length; i++) {
            r[i] = y[i];
        }
        return r;
    }

    /**
     * Java shorts are signed, so values stay within −32768 to 32767; null gives an empty array.
     */
    public static double[] toDouble(short[] y) {
        if (y == null) {
            return new double[0];
        }
        double[] r = new double[y.length];
        for (int i = 0; i < y.length; i++) {
            r[i] = y[i];
        }
        return r;
    }

    /**
     * Each row goes through toFloat, so a null row becomes an empty array.
     */
    public static float[][] toFloat(double[][] y) {
        float[][] r = new float[y.length][];
        for (int i = 0; i < y.length; i++) {
            r[i] = toFloat(y[i]);
        }
        return r;
    }

    /**
     * Narrows each value to float precision; null gives an empty array.
     */
    public static float[] toFloat(double[] y) {
        if (y == null) {
            return new float[0];
        }
        float[] r = new float[y.length];
        for (int i = 0; i < y.length; i++) {
            r[i] = (float) y[i];
        }
        return r;
    }

    public static float[] toFloat(short[] y) {
        if (y == null) {
            return new float[0];
        }
        float[] r = new float[y.length];
        for (int i = 0; i < y.length; i++) {
            r[i] = y[i];
        }
        return r;
    }

    /**
     * Signed byte values, −128 to 127; null gives an empty array.
     */
    public static float[] toFloat(byte[] y) {
        if (y == null) {
            return new float[0];
        }
        float[] r = new float[y.length];
        for (int i = 0; i < y.length; i++) {
            r[i] = y[i];
        }
        return r;
    }

    /**
     * Writes to the ImageJ log only while ImageJ's debug mode is on.
     */
    public static void debugLog(String str) {
        if (IJ.debugMode) {
            IJ.log(str);
        }
    }

    /**
     * Uses the direction flag value true, which picks the −2π argument.
     */
    public static double[] fft(double[] ReIn, double[] ImIn) {
        return fft(ReIn, ImIn, true);
    }

    // Radix-2 FFT; returns interleaved real/imaginary parts scaled by 1/sqrt(n).
    public static double[] fft(double[] ReIn, double[] ImIn, boolean FT_direction) {
        int NumSamples = ReIn.length;
        // The length must be a power of two: 8 gives m = 3, while 6 gives about 2.585, so a
        // message is logged and an empty array returned; ImIn must be at least as long as ReIn.
        double log2 = Math.log(NumSamples) / Math.log(2);
        if ( (int) log2 - log2 != 0) {
            IJ.log("The number of elements is not a power of 2.");
            return new double[0];
        }
        int m = (int) log2;
        int n2 = NumSamples >> 1;
        int K = m - 1;
        double[] tReal = new double[NumSamples] ;
        double[] tImag = new double[NumSamples] ;
        double y, wRe, wIm, tRe, tIm, z, angle, ArgDir;
        // The flag only flips the sign of the twiddle angle.
        if (FT_direction) {
            ArgDir = -2 * Math.PI;
        } else {
            ArgDir = 2 * Math.PI;
        }
        for (int i = 0; i < NumSamples; i++) {
            tReal[i] = ReIn[i];
            tImag[i] = ImIn[i];
        }
        int k = 0;
        // m passes; each pairs k with k + n2, rotates the partner by a twiddle factor whose
        // exponent is the bit-reversed block number k >> K, and halves n2 for the next pass (4, 2,
        // 1 for 8 samples).
        for (int l = 1; l <= m; l++) {
            while (k < NumSamples) {
                for (int i = 1; i <= n2; i++) {
                    y = bitreverseReference(k >> K, m);
                    angle = ArgDir * y / NumSamples;
                    wRe = Math.cos(angle);
                    wIm = Math.sin(angle);

                    tRe = tReal[k + n2] * wRe + tImag[k + n2] * wIm;
                    tIm = tImag[k + n2] * wRe - tReal[k + n2] * wIm;

                    tReal[k + n2] = tReal[k] - tRe;
                    tImag[k + n2] = tImag[k] - tIm;
                    tReal[k] += tRe;
                    tImag[k] += tIm;
                    k++;
                }
                // Skips the upper half of the block just processed, whose entries were already
                // updated as partners.
                k = k + n2;
            }
            k = 0;
            K = K - 1;
            n2 = n2 / 2;
        }
        // The passes leave results in bit-reversed order; swapping each pair once (only when
        // reverseAux > i) restores natural order.
        for (int i = 0; i < NumSamples; i++) {
            int reverseAux = bitreverseReference(i, m);
            if (reverseAux > i) {
                z = tReal[i];
                tReal[i] = tReal[reverseAux];
                tReal[reverseAux] = z;
                z = tImag[i];
                tImag[i] = tImag[reverseAux];
                tImag[reverseAux] = z;
            }
        }
        double[] rfft = new double[2 * tReal.length];
        double w = 1.0 / Math.sqrt(NumSamples);
        for (int i = 0; i < rfft.length; i = i + 2) {
            rfft[i] = tReal[i / 2] * w;
            rfft[i + 1] = tImag[i / 2] * w;
        }
        return rfft;
    }

    /**
     * Reverses the low m bits of x: with m = 3, 1 (001) becomes 4 (100) and 6 (110) becomes 3
     * (011).
     */
    private static int bitreverseReference(int x, int m) {
        int a = x;
        int y = 0;
        for (int l = 1; l <= m; l++) {
            int a_div_2 = a / 2;
            y = 2 * y + (a - 2 * a_div_2);
            a = a_div_2;
        }
        return (y);
    }

    /**
     * Recursive factorial; 20! is the largest that fits in a long, and a negative n never reaches
     * the base case and recurses until the stack overflows.
     */
    public static long fact(long n) {
        return (n == 0 || n == 1) ? 1 : n * fact(n - 1);
    }

    public static CurveFitter getFit(int regressionMethod, double[] x_table, double[] y_table) {
        return getFit(regressionMethod, -1, x_table, y_table);
    }

    public static CurveFitter getFit(int regressionMethod, int nPoints, double[] x_table, double[] y_table) {
        // A negative nPoints fits all points; otherwise only the first nPoints, capped at the
        // table length, are copied and fitted.
        double[] u_x_table = nPoints < 0 ? x_table : Arrays.copyOf(x_table, Math.min(nPoints, x_table.length));
        double[] u_y_table = nPoints < 0 ? y_table : Arrays.copyOf(y_table, Math.min(nPoints, y_table.length));
        CurveFitter cFit = new CurveFitter(u_x_table, u_y_table);
        cFit.doFit(regressionMethod);
        return cFit;
    }

    /**
     * Keeps the fit with the highest goodness, the first one on ties; if no fit scores above 0,
     * null is returned.
     */
    public static CurveFitter getBestFit(int[] regressionMethod, double[] x_table, double[] y_table) {
        CurveFitter[] cFits = new CurveFitter[regressionMethod.length];
        CurveFitter finalcFit = null;
        double maxR2 = 0;
        for (int i = 0; i < regressionMethod.length; i++) {
            cFits[i] = getFit(regressionMethod[i], x_table, y_table);
            if (cFits[i].getFitGoodness() > maxR2) {
                maxR2 = cFits[i].getFitGoodness();
                finalcFit = cFits[i];
            }
        }
        return finalcFit;
    }

    /**
     * Slope between samples range steps before and after, clamped at the ends: y = [0, 1, 4, 9]
     * with range 1 gives 1, 2, 4, 5; range 0 or a single sample gives 0/0, NaN.
     */
    public static double[] getDerivative(double[] y, int range) {
        double[] results = new double[y.length];
        for (int i = 0; i < y.length; i++) {
            int p0 = i - range > 0 ? i - range : 0;
            int p1 = i + range < y.length ? i + range : y.length - 1;
            results[i] = (y[p1] - y[p0]) / (p1 - p0);
        }
        return results;
    }

    /**
     * Copies columns [min, max) of each row; a max past a row's end pads that row with zeros, as
     * Arrays.copyOfRange does.
     */
    public static double[][] sub(double[][] array, int min, int max) {
        double[][] t = new double[array.length][];
        for (int n = 0; n < array.length; n++) {
            t[n] = Arrays.copyOfRange(array[n], min, max);
        }
        return t;
    }

    public static double[] concatenate(double[] a, double[] b) {
        double[] c = Arrays.copyOf(a, a.length + b.length);
        for (int i = 0; i < b.length; i++) {
            c[a.length + i] = b[i];
        }
        return c;
    }

    /**
     * Joins row by row; b needs at least as many rows as a, and extra rows of b are ignored.
     */
    public static double[][] concatenate(double[][] a, double[][] b) {
        double[][] c = new double[a.length][];
        for (int i = 0; i < a.length; i++) {
            c[i] = concatenate(a[i], b[i]);
        }
        return c;
    }

    /**
     * Counts values within [x2, x3], inclusive; NaN never counts.
     */
    public static int getCount(double[] x1, double x2, double x3) {
        int total = 0;
        for (int i = 0; i < x1.length; i++) {
            if (x1[i] >= x2 && x1[i] <= x3) {
                total++;
            }
        }
        return total;
    }

    /**
     * Sorts the rows in place by the given column; Double.compare puts NaN after all numbers.
     */
    public static void sort(double[][] x, final int index) {
        Arrays.sort(x, new Comparator<double[]>() {

            @Override
            public int compare(final double[] a, final double[] b) {
                return Double.compare(a[index], b[index]);
            }

        });
    }

    /**
     * Smaller over larger, so the order of the arguments does not matter: (3, 6) and (6, 3) both
     * give 0.5.
     */
    public static double getRatio(double a, double b) {
        return Math.min(a, b) / Math.max(a, b);
    }

    public <T> T[] concatenate(T[] first, T[] second) {
        int firstLen = first.length;
        int secondLen = second.length;
        // The result takes first's runtime component type, so elements of second that do not fit
        // it make System.arraycopy throw ArrayStoreException.
        @SuppressWarnings("unchecked")
        T[] result = (T[]) Array.newInstance(first.getClass().getComponentType(), firstLen+secondLen);
        System.arraycopy(first, 0, result, 0, firstLen);
        System.arraycopy(second, 0, result, firstLen, secondLen);
        return result;
    }

    /**
     * Bin numbers start at 1: values at or below min go to bin 1 and at or above max to bin bins;
     * min 0, max 10, 5 bins puts 3 in floor(1.5) + 1 = 2; NaN gives NaN.
     */
    public static double getBin(float val, float min, float max, int bins) {
        if (Float.isNaN(val)) {
            return Double.NaN;
        } else if (val <= min) {
            return 1;
        } else if (val >= max) {
            return bins;
        } else {
            int value = (int) Math.floor((val - min) * bins / (max - min)) + 1;
            return value;
        }
    }

    public static double toRadian(double degree) {
        return (degree * Math.PI / 180);
    }

    public static Range toRadian(Range degRange) {
        double min = toRadian(degRange.min);
        // An open upper bound at Double.MAX_VALUE, or infinity, stays Double.MAX_VALUE rather than
        // being scaled.
        double max = degRange.max >= Double.MAX_VALUE ? Double.MAX_VALUE : toRadian(degRange.max);
        return new Range(min, max);
    }

    public static double toDegree(double radian) {
        return (radian * 180 / Math.PI);
    }

    public static Range toDegree(Range radRange) {
        double min = toDegree(radRange.min);
        // Same open-bound rule as toRadian.
        double max = radRange.max >= Double.MAX_VALUE ? Double.MAX_VALUE : toDegree(radRange.max);
        return new Range(min, max);
    }

    /**
     * Values smaller in magnitude than thd become 0: cutoff(0.004, 0.01) gives 0.
     */
    public static double cutoff(double v, double thd) {
        return Math.abs(v) < thd ? 0 : v;
    }

    public static double[] shift(double[] array, int shift) {
        double[] nArray = new double[array.length];
        // After the negation a positive shift moves values toward higher indices and repeats the
        // edge value: [1, 2, 3, 4] shifted by 1 gives [1, 1, 2, 3], and by −1 gives [2, 3, 4, 4].
        shift = -shift;
        if (shift >= 0) {
            for (int i = 0; i < nArray.length; i++) {
                nArray[i] = array[Math.min(array.length - 1, i + shift)];
            }
        } else {
            for (int i = 0; i < nArray.length; i++) {
                nArray[i] = array[Math.max(0, i + shift)];
            }
        }
        return nArray;
    }

    /**
     * True when every entry is NaN, and also for an empty array.
     */
    public static boolean isNaN(double[] array) {
        for (int i = 0; i < array.length; i++) {
            if (!Double.isNaN(array[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Resamples to size points spread evenly from the first to the last sample: y = [0, 10] with
     * size 3 gives [0, 5, 10].
     */
    public static double[] interpolate(double[] y, int size) {
        double[] results = new double[size];
        for (int i = 0; i < size; i++) {
            results[i] = interpolate((double) i / (size - 1), y);
        }
        return results;
    }

    public static float[] interpolate(float[] y, int size) {
        float[] results = new float[size];
        for (int i = 0; i < size; i++) {
            results[i] = interpolate((double) i / (size - 1), y);
        }
        return results;
    }

    public static double interpolate(double p, double[] y) {
        // p is a fraction of the span; its absolute value is used, and y = [0, 10, 20] with p =
        // 0.25 gives d = 0.5 and the value 5.
        double d = Math.abs(p * (y.length - 1));
        double floor = Math.floor(d);
        double f = d - floor;
        int iFloor = (int) floor;
        // Positions at or beyond the last sample, including any p of 1 or more, return the last
        // value.
        return iFloor + 1 < y.length ? y[iFloor] * (1 - f) + y[iFloor + 1] * f : y[y.length - 1];
    }

    public static float interpolate(double p, float[] y) {
        double d = Math.abs(p * (y.length - 1));
        double floor = Math.floor(d);
        double f = d - floor;
        int iFloor = (int) floor;
        return (float) (iFloor + 1 < y.length ? y[iFloor] * (1 - f) + y[iFloor + 1] * f : y[y.length - 1]);
    }

    public static void fill(double[][] array, double value) {
        for (int i = 0; i < array.length; i++) {
            Arrays.fill(array[i], value);
        }
    }

    public static void fill(float[][] array, float value) {
        for (int i = 0; i < array.length; i++) {
            Arrays.fill(array[i], value);
        }
    }

    /**
     * Exact equality test, so a NaN value1 never matches.
     */
    public static void replace(double[][] array, double value1, double value2) {
        for (int i = 0; i < array.length; i++) {
            for (int j = 0; j < array[i].length; j++) {
                if (array[i][j] == value1) {
                    array[i][j] = value2;
                }
            }
        }
    }

    public static void replace(float[][] array, float value1, float value2) {
        for (int i = 0; i < array.length; i++) {
            for (int j = 0; j < array[i].length; j++) {
                if (array[i][j] == value1) {
                    array[i][j] = value2;
                }
            }
        }
    }

    /**
     * Entries below value become NaN in place; existing NaN entries compare false and stay NaN.
     */
    public static void threshold(float[][] array, float value) {
        for (int i = 0; i < array.length; i++) {
            for (int j = 0; j < array[i].length; j++) {
                if (array[i][j] < value) {
                    array[i][j] = Float.NaN;
                }
            }
        }
    }

    public static void threshold(double[][] array, double value) {
        for (int i = 0; i < array.length; i++) {
            for (int j = 0; j < array[i].length; j++) {
                if (array[i][j] < value) {
                    array[i][j] = Double.NaN;
                }
            }
        }
    }

    public static double gaussian(double x) {
        return gaussian(x, 1d);
    }

    /**
     * Normal density with mean 0: x = 0, stdv = 1 gives about 0.3989.
     */
    public static double gaussian(double x, double stdv) {
        return Math.exp(-x * x / (2 * stdv * stdv)) / (stdv * Math.sqrt(2 * Math.PI));
    }

    /**
     * Clamps to [min, max]; a NaN value fails both tests and is returned unchanged.
     */
    public static double confine(double value, double min, double max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Equal length returns the input array itself, a shorter target averages windows, and a longer
     * one interpolates linearly.
     */
    public static double[] resample(double[] array, int nPts, int smoothType) {
        if (nPts == array.length) {
            return array;
        } else if (nPts < array.length) {
            double[] rArray = new double[nPts];
            // factor above 1 makes ifactor at least 2, so the first and last weight slots are
            // always distinct.
            double factor = (double) array.length / nPts;
            int ifactor = (int) Math.ceil(factor);
            double[] cArray = new double[ifactor];
            double[] tArray = new double[ifactor];
            double j = 0;
            for (int i = 0; i < rArray.length; i++) {
                int ifloor = (int) (Math.floor(j));
                for (int e = 0; e < ifactor; e++) {
                    cArray[e] = array[ifloor + e];
                    // The first sample of a window is weighted by the part the window covers: with
                    // 10 samples into 4, factor 2.5, the second window starts at 2.5 and gives
                    // sample 2 weight 0.5.
                    if (e == 0) {
                        tArray[e] = 1 - (j - ifloor);
                    } else if (e == ifactor - 1) {
                        // The last sample's weight is the fractional end of the window, 1 when it
                        // ends on a whole index: the first window ends at 2.5, giving sample 2
                        // weight 0.5, while the second ends at 5.0 and gives sample 4 weight 1.
                        double ifactor_mid = j + factor - Math.floor(j + factor);
                        tArray[e] = ifactor_mid == 0 ? 1 : ifactor_mid;
                    } else {
                        tArray[e] = 1;
                    }
                }
                // smoothType is a STATISTIC_NAME index; only the mean (1) uses the weights, the
                // other statistics treat every sample in the window equally.
                rArray[i] = Geometry.getStat(smoothType, cArray, tArray);
                j += factor;
            }
            return rArray;
        }
        return interpolate(array, nPts);
    }
}
