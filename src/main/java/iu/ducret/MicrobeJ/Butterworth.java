package iu.ducret.MicrobeJ;

/**
 * Butterworth filter of a given order and cutoff frequency (in cycles per sample, below 0.5),
 * low-pass or high-pass, built as a cascade of second-order sections (bilinear transform).
 * filter runs it forwards then backwards, so the output has no phase lag.
 */
public class Butterworth {

    /**
     * Each row holds {b0, b1, b2, a1, a2} with a0 already divided out; pass reads the sections in
     * this order.
     */
    private final double[][] sections; // {b0, b1, b2, a1, a2} per section, a0 = 1

    public Butterworth(int order, float cutoff, boolean lowPass) {
        // Clamped so an order below 1 still builds one first-order section, and the cutoff so that
        // sin(w0) > 0 and tan(w0 / 2) stays finite.
        int n = Math.max(1, order);
        double fc = Math.min(Math.max(cutoff, 1e-4), 0.499);
        double w0 = 2 * Math.PI * fc;
        double cos = Math.cos(w0);
        // There are n / 2 second-order sections, plus one first-order section when n is odd; order
        // 5 gives 3 sections.
        sections = new double[(n + 1) / 2][];
        for (int k = 0; k < n / 2; k++) {
            // the poles of an order-n Butterworth come in pairs of quality 1 / (2 cos(theta))
            double q = 1 / (2 * Math.cos(Math.PI * (2 * k + 1) / (2.0 * n)));
            double alpha = Math.sin(w0) / (2 * q);
            double a0 = 1 + alpha;
            double b0 = (lowPass ? 1 - cos : 1 + cos) / 2;
            double b1 = lowPass ? 1 - cos : -(1 + cos);
            // b2 equals b0 for both low-pass and high-pass. All terms are divided by a0 so the
            // recursion can take a0 as 1.
            sections[k] = new double[]{b0 / a0, b1 / a0, b0 / a0, -2 * cos / a0, (1 - alpha) / a0};
        }
        if (n % 2 == 1) {
            // odd order: one real pole, a first-order section
            double t = Math.tan(w0 / 2);
            double b0 = lowPass ? t / (1 + t) : 1 / (1 + t);
            // b2 and a2 are 0, so the biquad loop in pass also runs this first-order section.
            sections[sections.length - 1] = new double[]{b0, lowPass ? b0 : -b0, 0, (t - 1) / (t + 1), 0};
        }
    }

    /**
     * The filtered signal, same length. Each pass starts settled on the value it starts from, as if
     * the signal had held it before.
     */
    public float[] filter(float[] data) {
        int n = data.length;
        if (n == 0) {
            return new float[0];
        }
        double[] x = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = data[i];
        }
        // Filtering forwards, then again on the reversed signal, cancels the phase and squares the
        // magnitude response. The second reverse puts the samples back in their original order.
        pass(x);
        reverse(x);
        pass(x);
        reverse(x);
        float[] out = new float[n];
        for (int i = 0; i < n; i++) {
            out[i] = (float) x[i];
        }
        return out;
    }

    private void pass(double[] x) {
        for (double[] s : sections) {
            // the state starts as if the first value had always been there (no start transient)
            double gain = (s[0] + s[1] + s[2]) / (1 + s[3] + s[4]);
            double x1 = x[0], x2 = x[0], y1 = x[0] * gain, y2 = y1;
            for (int i = 0; i < x.length; i++) {
                double y = s[0] * x[i] + s[1] * x1 + s[2] * x2 - s[3] * y1 - s[4] * y2;
                x2 = x1;
                x1 = x[i];
                y2 = y1;
                y1 = y;
                x[i] = y;
            }
        }
    }

    private static void reverse(double[] x) {
        for (int i = 0, j = x.length - 1; i < j; i++, j--) {
            double t = x[i];
            x[i] = x[j];
            x[j] = t;
        }
    }
}
