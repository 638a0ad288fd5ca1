package iu.ducret.MicrobeJ;

/**
 * Savitzky-Golay smoothing: each value is replaced by the value at that point of the polynomial
 * of the given order fitted by least squares to the nLeft values before it, itself and the nRight
 * values after it. Near the ends the window is cut to the values present.
 */
public class SavitzkyGolayFilter {

    private final int nLeft, nRight, order;

    public SavitzkyGolayFilter(int nLeft, int nRight, int order) {
        // Negative sizes and orders become 0. Order 0 is a plain moving average, e.g. 2 + 2
        // neighbours weighted 1/5 each.
        this.nLeft = Math.max(0, nLeft);
        this.nRight = Math.max(0, nRight);
        this.order = Math.max(0, order);
    }

    public double[] filterData(double[] data) {
        int n = data.length;
        double[] out = new double[n];
        double[] interior = null;
        for (int i = 0; i < n; i++) {
            int l = Math.min(nLeft, i);
            int r = Math.min(nRight, n - 1 - i);
            double[] c;
            // Full windows all share one set of weights, computed once. Cut windows near the ends
            // are asymmetric and get their own.
            if (l == nLeft && r == nRight) {
                interior = interior != null ? interior : coefficients(l, r, order);
                c = interior;
            } else {
                c = coefficients(l, r, order);
            }
            double s = 0;
            for (int k = -l; k <= r; k++) {
                // The result is written to out, so smoothed values never feed later points.
                s += c[k + l] * data[i + k];
            }
            out[i] = s;
        }
        return out;
    }

    /**
     * Weights of the values at offsets -l..r giving the fitted polynomial at offset 0: the first
     * row of (A'A)^-1 A' with A[k][p] = k^p, the order lowered when the window is too short.
     */
    static double[] coefficients(int l, int r, int order) {
        // The order is capped at l + r, so the normal matrix stays solvable. For example, l = 0, r
        // = 1 with order 2 fits a line (m = 2).
        int m = Math.min(order, l + r) + 1;
        double[][] ata = new double[m][m + 1];
        for (int p = 0; p < m; p++) {
            for (int q = 0; q < m; q++) {
                double s = 0;
                for (int k = -l; k <= r; k++) {
                    // Math.pow(0, 0) is 1, so offset 0 counts in the constant term.
                    s += Math.pow(k, p + q);
                }
                ata[p][q] = s;
            }
            // The right-hand side is the first unit vector, so x is the first column of (A'A)^-1.
            // That matrix is symmetric, so x is also its first row.
            ata[p][m] = p == 0 ? 1 : 0;
        }
        double[] x = solve(ata, m);
        double[] c = new double[l + r + 1];
        for (int k = -l; k <= r; k++) {
            double s = 0;
            for (int p = 0; p < m; p++) {
                s += x[p] * Math.pow(k, p);
            }
            c[k + l] = s;
        }
        return c;
    }

    /** Gauss-Jordan elimination with partial pivoting of an m x (m+1) augmented matrix. */
    private static double[] solve(double[][] a, int m) {
        for (int col = 0; col < m; col++) {
            int piv = col;
            for (int row = col + 1; row < m; row++) {
                if (Math.abs(a[row][col]) > Math.abs(a[piv][col])) {
                    piv = row;
                }
            }
            double[] t = a[col];
            a[col] = a[piv];
            a[piv] = t;
            for (int row = 0; row < m; row++) {
                // A zero pivot column is left as it is.
                if (row != col && a[col][col] != 0) {
                    double f = a[row][col] / a[col][col];
                    for (int k = col; k <= m; k++) {
                        a[row][k] -= f * a[col][k];
                    }
                }
            }
        }
        double[] x = new double[m];
        for (int i = 0; i < m; i++) {
            // An unknown with a zero diagonal is set to 0.
            x[i] = a[i][i] != 0 ? a[i][m] / a[i][i] : 0;
        }
        return x;
    }
}
