package iu.ducret.MicrobeJ;

import java.util.Random;

/**
 * Direct least-squares ellipse fit (Fitzgibbon's method in the numerically stable form of Halir
 * and Flusser) on points centred on a given origin, and the conversion of the fitted conic to
 * ellipse dimensions.
 */
public class FitEllipse {

    /**
     * Fits the conic A x² + B xy + C y² + D x + E y + F = 0 constrained to an ellipse, in
     * coordinates relative to (xc, yc). The points are given either as n rows of [x, y] or as two
     * rows (all x, then all y). Returns {A, B, C, D, E, F, xc, yc}; all NaN with fewer than 5
     * points or when no ellipse fits.
     */
    public static double[] direct(double[][] points, float xc, float yc) {
        double[] var = new double[8];
        java.util.Arrays.fill(var, Double.NaN);
        // Two rows whose length is not 2 means the x-row/y-row layout. Two [x, y] points read
        // either way, but n < 5 then gives NaN anyway.
        boolean rows = points.length == 2 && points[0].length != 2;
        int n = rows ? points[0].length : points.length;
        // The centre is stored even when the fit fails.
        var[6] = xc;
        var[7] = yc;
        // A conic has 5 degrees of freedom, so at least 5 points are needed.
        if (n < 5)
            return var;
        // Scatter matrices: S1 quadratic-by-quadratic terms, S2 quadratic-by-linear, S3
        // linear-by-linear.
        double[][] s1 = new double[3][3], s2 = new double[3][3], s3 = new double[3][3];
        for (int i = 0; i < n; i++) {
            // Working relative to (xc, yc) keeps the squared terms small.
            double x = (rows ? points[0][i] : points[i][0]) - xc;
            double y = (rows ? points[1][i] : points[i][1]) - yc;
            double[] d1 = {x * x, x * y, y * y};
            double[] d2 = {x, y, 1};
            for (int r = 0; r < 3; r++)
                for (int c = 0; c < 3; c++) {
                    s1[r][c] += d1[r] * d1[c];
                    s2[r][c] += d1[r] * d2[c];
                    s3[r][c] += d2[r] * d2[c];
                }
        }
        // Collinear points make S3 singular, which gives NaN.
        double[][] s3i = invert(s3);
        if (s3i == null)
            return var;
        // T = -inv(S3) S2' ; M = S1 + S2 T
        double[][] t = new double[3][3];
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                for (int k = 0; k < 3; k++)
                    t[r][c] -= s3i[r][k] * s2[c][k];
        double[][] m = new double[3][3];
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++) {
                m[r][c] = s1[r][c];
                for (int k = 0; k < 3; k++)
                    m[r][c] += s2[r][k] * t[k][c];
            }
        // premultiply by inv(C1), C1 = [0 0 2; 0 -1 0; 2 0 0]
        double[][] mm = {{m[2][0] / 2, m[2][1] / 2, m[2][2] / 2}, {-m[1][0], -m[1][1], -m[1][2]}, {m[0][0] / 2, m[0][1] / 2, m[0][2] / 2}};
        double[] a1 = null;
        // Takes the first eigenvector that satisfies the ellipse constraint.
        for (double lambda : realEigenvalues(mm)) {
            double[] v = nullVector(mm, lambda);
            // 4AC - B² > 0 is the condition for the conic to be an ellipse.
            if (v != null && 4 * v[0] * v[2] - v[1] * v[1] > 0) {
                a1 = v;
                break;
            }
        }
        if (a1 == null)
            return var;
        for (int r = 0; r < 3; r++) {
            var[r] = a1[r];
            // D, E, F are recovered as T times (A, B, C).
            var[r + 3] = t[r][0] * a1[0] + t[r][1] * a1[1] + t[r][2] * a1[2];
        }
        return var;
    }

    /**
     * Converts the result of direct() to {xCenter, yCenter, major, minor, angle}: axes are full
     * lengths, the angle (degrees, 0..180) of the major axis is counter-clockwise from the x axis
     * with y pointing up (image y flipped).
     */
    public static double[] varToDimensions(double[] var) {
        double a = var[0], b = var[1], c = var[2], d = var[3], e = var[4], f = var[5];
        // The sign is flipped so that a + c > 0; the eigenvalues are then positive and f0 negative
        // for a real ellipse.
        if (a + c < 0) {
            a = -a;
            b = -b;
            c = -c;
            d = -d;
            e = -e;
            f = -f;
        }
        // The centre is where the gradient of the conic is zero; det > 0 for an ellipse.
        double det = 4 * a * c - b * b;
        double x0 = (b * e - 2 * c * d) / det;
        double y0 = (b * d - 2 * a * e) / det;
        // The conic's value at the centre, used to scale the axes.
        double f0 = a * x0 * x0 + b * x0 * y0 + c * y0 * y0 + d * x0 + e * y0 + f;
        double root = Math.sqrt((a - c) * (a - c) + b * b);
        double l1 = (a + c - root) / 2; // smaller eigenvalue: major axis
        double l2 = (a + c + root) / 2;
        // Semi-axis = sqrt(-f0 / eigenvalue). For x²/4 + y² - 1 = 0 (a = 0.25, c = 1, f = -1): f0
        // = -1, l1 = 0.25, l2 = 1, so major = 4 and minor = 2.
        double major = 2 * Math.sqrt(-f0 / l1);
        double minor = 2 * Math.sqrt(-f0 / l2);
        // major axis direction in image coordinates, eigenvector of [a b/2; b/2 c] for l1
        double theta = Math.abs(b) < 1e-12 * (Math.abs(a) + Math.abs(c)) ? (a <= c ? 0 : Math.PI / 2) : Math.atan2(l1 - a, b / 2);
        // Negated because image y points down.
        double angle = -theta * 180 / Math.PI;
        // Folds into [0, 180); Java's % keeps the sign, so -30 gives 150.
        angle = ((angle % 180) + 180) % 180;
        // Adds back the origin removed in direct().
        return new double[] {x0 + var[6], y0 + var[7], major, minor, angle};
    }

    /**
     * n points of the ellipse of full axes major, minor, with the major axis at angle degrees
     * (counter-clockwise, y up) centred on (xc, yc), each moved by a Gaussian noise of standard
     * deviation noise. Returns n rows of [x, y].
     */
    public static double[][] testEllipse(double major, double minor, double angle, double xc, double yc, double noise, int n) {
        double[][] xy = new double[n][2];
        double th = angle * Math.PI / 180;
        Random random = new Random();
        for (int i = 0; i < n; i++) {
            // Evenly spaced in the parameter t, not in arc length.
            double t = 2 * Math.PI * i / n;
            double u = major / 2 * Math.cos(t);
            double v = minor / 2 * Math.sin(t);
            xy[i][0] = xc + u * Math.cos(th) - v * Math.sin(th) + (noise > 0 ? noise * random.nextGaussian() : 0);
            // Subtracted because image y points down; x and y each get their own noise draw.
            xy[i][1] = yc - (u * Math.sin(th) + v * Math.cos(th)) + (noise > 0 ? noise * random.nextGaussian() : 0);
        }
        return xy;
    }

    /**
     * Inverse by cofactors over the determinant; null when singular.
     */
    private static double[][] invert(double[][] m) {
        double det = m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1]) - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0]) + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
        // Only an exact zero is caught; a near-singular matrix goes through.
        if (det == 0 || Double.isNaN(det))
            return null;
        double[][] r = new double[3][3];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++) {
                // The cyclic indices give the cofactor of (j, i) with its sign built in, so r is
                // already the transposed adjugate.
                int i1 = (j + 1) % 3, i2 = (j + 2) % 3, j1 = (i + 1) % 3, j2 = (i + 2) % 3;
                r[i][j] = (m[i1][j1] * m[i2][j2] - m[i1][j2] * m[i2][j1]) / det;
            }
        return r;
    }

    /** Real roots of the characteristic polynomial of a 3x3 matrix. */
    private static double[] realEigenvalues(double[][] m) {
        // Trace, sum of the principal 2x2 minors and determinant: the coefficients of the
        // characteristic polynomial.
        double tr = m[0][0] + m[1][1] + m[2][2];
        double minors = m[0][0] * m[1][1] - m[0][1] * m[1][0] + m[0][0] * m[2][2] - m[0][2] * m[2][0] + m[1][1] * m[2][2] - m[1][2] * m[2][1];
        double det = m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1]) - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0]) + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
        // l^3 - tr l^2 + minors l - det = 0, solved on l = y + tr/3
        double p = minors - tr * tr / 3;
        double q = -2 * tr * tr * tr / 27 + tr * minors / 3 - det;
        double s = tr / 3;
        // A positive discriminant gives one real root (Cardano); otherwise there are three
        // (trigonometric form).
        double disc = q * q / 4 + p * p * p / 27;
        if (disc > 0) {
            double sq = Math.sqrt(disc);
            return new double[] {Math.cbrt(-q / 2 + sq) + Math.cbrt(-q / 2 - sq) + s};
        }
        double r = Math.sqrt(-p / 3);
        // The clamp keeps acos within [-1, 1] despite rounding; r == 0 is a triple root.
        double phi = r == 0 ? 0 : Math.acos(Math.max(-1, Math.min(1, -q / (2 * r * r * r))));
        return new double[] {2 * r * Math.cos(phi / 3) + s, 2 * r * Math.cos((phi + 2 * Math.PI) / 3) + s, 2 * r * Math.cos((phi + 4 * Math.PI) / 3) + s};
    }

    /** A non-zero vector v with (m - lambda I) v = 0, from the largest cross product of two rows. */
    private static double[] nullVector(double[][] m, double lambda) {
        double[][] a = new double[3][];
        for (int i = 0; i < 3; i++) {
            a[i] = m[i].clone();
            a[i][i] -= lambda;
        }
        double[] best = null;
        double bestNorm = 0;
        // The cross product of two rows of a rank-2 matrix is orthogonal to both, so it spans the
        // null space; the largest one is the best conditioned.
        for (int i = 0; i < 3; i++) {
            double[] u = a[i], w = a[(i + 1) % 3];
            double[] c = {u[1] * w[2] - u[2] * w[1], u[2] * w[0] - u[0] * w[2], u[0] * w[1] - u[1] * w[0]};
            double norm = c[0] * c[0] + c[1] * c[1] + c[2] * c[2];
            if (norm > bestNorm) {
                bestNorm = norm;
                best = c;
            }
        }
        // Null when every cross product is zero (rank below 2).
        return best;
    }
}
