package iu.ducret.MicrobeJ;

/**
 * Settings of the sub-cellular features searched along the axis of a cell: septa (dips of the
 * width or peaks of a channel) or patches (runs of the curvature or of a channel).
 */
public class FeatureParameter extends Parameter {

    private static final long serialVersionUID = 1L;

    public static final int SEPTUM = 0;
    /** SEPTUM, or 1 for a patch. */
    public final int type;
    /** "width", "curvature" or "Channel n". */
    public final String source;
    /** The 0-based channel of a "Channel n" source, -1 otherwise. */
    public final int sourceChannelIndex;
    public final int mode, method, profileMethod, profileDelta;
    public final double tolerance, profileThickness;
    public final boolean profileBoundary;
    public final Range position, treshold, count;
    private final boolean featureActive, chart;

    public FeatureParameter(Property p) {
        super(p);
        // ACTIVE defaults to off here, and isActive reports this value.
        featureActive = getB("ACTIVE", false);
        type = getI("FEATURE_TYPE", SEPTUM);
        // The default source depends on the type: width for a septum, curvature for a patch.
        source = getS("SOURCE", type == SEPTUM ? "width" : "curvature");
        // "Channel 2" gives 1. A non-numeric suffix gives -1, as other sources do.
        sourceChannelIndex = source.startsWith("Channel ") && Property.isNumeric(source.substring(8).trim())
                ? (int) Property.toDouble(source.substring(8).trim()) - 1 : -1;
        mode = getI("SOURCE_MODE", 0);
        method = getI("METHOD", 0);
        tolerance = getD("FEATURE_TOLERANCE", 0.1);
        position = getRange("POSITION_MIN", "POSITION_MAX", 0, 1);
        // By default the threshold is unbounded on both sides.
        treshold = getRange("THRESHOLD_MIN", "THRESHOLD_MAX", -Double.MAX_VALUE, Double.MAX_VALUE);
        count = getRange("COUNT_MIN", "COUNT_MAX", 0, Double.MAX_VALUE);
        profileBoundary = getB("PROFILE_BOUNDARY", false);
        profileThickness = getD("PROFILE_THICKNESS", 0);
        profileMethod = getI("PROFILE_METHOD", 0);
        // The delta is at least 1, whatever is stored.
        profileDelta = Math.max(1, getI("PROFILE_DELTA", 2));
        chart = getB("CHART", false);
    }

    @Override
    public boolean isActive() {
        return featureActive;
    }

    public boolean isChartActive() {
        return chart;
    }
}
