package iu.ducret.MicrobeJ;

import java.util.Arrays;

/**
 * The 2D Gaussian fit of a maximum: the cell shows whether the fit was accepted (its standard
 * deviation within the limit); the keys give the fitted parameters in the order
 * SilentGaussianFit returns them (sigmaX and sigmaY only for an elliptical fit). The array is kept, not
 * copied, so the centre the caller shifts to image coordinates afterwards is what is read.
 */
public class GaussianFitValue extends AbstractValue {

    private static final long serialVersionUID = 1L;
    private static final String[] LABELS = {"amplitude", "background", "x", "y", "sigma", "r2", "sigmaX", "sigmaY"};
    private final double[] fit;

    public GaussianFitValue(boolean accepted, double[] fit) {
        super(accepted);
        // A null fit gives no keys, and lookups fall back to the base value.
        this.fit = fit != null ? fit : new double[0];
    }

    @Override
    public Object get(String key) {
        int i = Arrays.asList(LABELS).indexOf(key);
        // The key's index in LABELS reads the fit array; a 6-value fit hides sigmaX and sigmaY.
        return i >= 0 && i < fit.length ? fit[i] : super.get(key);
    }

    @Override
    public String[] getLabels() {
        // Lists only the labels that have a value.
        return Arrays.copyOf(LABELS, Math.min(LABELS.length, fit.length));
    }
}
