package iu.ducret.MicrobeJ;

import java.io.Serializable;
import java.util.Arrays;

/**
 * How the plane of a particle type is turned into a binary mask: the threshold method, its local
 * options, the scale of the mask and where the plane comes from (projection, binary image,
 * calculator). The edge correction fields are set by Parameter from the shape filters.
 */
public class ThresholdParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    public String method, defaultMethod, treatment;
    public boolean autoLocal, darkBackground;
    public int localRadius, offset, scale;
    public double localParameter1, localParameter2, outliersFactor;
    public int[] histogram;
    public boolean binary, calculator, projection;
    public String calculatorActions;
    public int projectionMethod;
    public boolean edges, edgeDebug;
    public double edgeSigma;
    public int edgeThickness;

    /**
     * A global (or local, for the "Local ..." methods of ImProcessor.AUTO_LOCAL) threshold
     * method with the given radius.
     */
    public ThresholdParameter(String method, int radius, boolean dark, String treatment) {
        // A null method falls back to "Default"; defaultMethod starts equal to it and may be
        // replaced when read from a Parameter.
        this.method = method != null ? method : "Default";
        this.defaultMethod = this.method;
        this.localRadius = radius;
        this.darkBackground = dark;
        this.treatment = treatment != null ? treatment : "";
        // autoLocal is derived only here; assigning method later does not update it.
        this.autoLocal = Arrays.asList(ImProcessor.AUTO_LOCAL).contains(this.method);
        // Defaults also used when the Parameter holds no such keys.
        this.outliersFactor = 2;
        this.scale = 1;
        this.calculatorActions = "";
    }

    /**
     * Reads the threshold settings of a particle type. An automatic background counts as dark
     * here; the detection decides it on the image (ImProcessor.isDarkBackground).
     */
    public ThresholdParameter(Parameter p) {
        // Every BACKGROUND value except LIGHT_BACKGROUND, AUTO_BACKGROUND included, gives dark =
        // true.
        this(p.getS("THRESHOLD_METHOD", "Default"), p.getI("THRESHOLD_RADIUS", 0),
                p.getI("BACKGROUND", ImProcessor.AUTO_BACKGROUND) != ImProcessor.LIGHT_BACKGROUND, p.getS("TREATMENT", ""));
        defaultMethod = p.getS("THRESHOLD_DEFAULT_METHOD", method);
        offset = p.getI("THRESHOLD_OFFSET", 0);
        outliersFactor = p.getD("THRESHOLD_OUTLIERS", 2);
        localParameter1 = p.getD("THRESHOLD_PARAMETER_1", 0);
        localParameter2 = p.getD("THRESHOLD_PARAMETER_2", 0);
        // A zero or negative stored scale becomes 1, so scale is never below 1.
        scale = Math.max(1, p.getI("THRESHOLD_SCALE", 1));
        Object h = p.get("THRESHOLD_HISTOGRAM");
        // A missing value or one of any other type leaves histogram null.
        histogram = h instanceof int[] ? (int[]) h : null;
        binary = p.getB("BINARY", false);
        calculator = p.getB("CALCULATOR", false);
        calculatorActions = p.getS("CALCULATOR_ACTIONS", "");
        projection = p.getB("PROJECTION", false);
        projectionMethod = p.getI("PROJECTION_METHOD", 0);
    }

    public boolean isTreatmentActive() {
        // A treatment of spaces only counts as inactive.
        return !treatment.trim().isEmpty();
    }
}
