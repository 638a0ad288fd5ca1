/*
 * Reads a particle type's morphology limits and detection options from a Property into final
 * fields, each taking a default when its key is absent, so a filter does not change after
 * construction. Limit ranges come from range, which marks a range active only when one of its keys
 * exists, and attributesMax and advancedAttributesMax summarise whether any of them narrows. The
 * static methods take all the filters of a type and skip null and inactive entries. They then
 * combine the filters by OR-ing a flag, by using the first matching filter in array order, or by
 * taking a maximum or a union. The array itself must be non-null.
 */
package iu.ducret.MicrobeJ;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * The shape (morphology) filter of one particle type and its detection options, read once from
 * the settings. The static checks combine the filters of a type: a flag is on when an active
 * filter has it, a limit is the widest of the active filters.
 */
public class ShapeFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to true; every static check skips a filter whose active is false.
     */
    public final boolean active;
    public final int mode, modeDetection, modeArea, interpolationMode;
    public final Range area, circularity, solidity, length, width, widthRange, widthVariation, curvature, sinuosity,
            angularity, angularityRange, angularityVariation, intensity, zscore, nbHole, nbPole, nbJunction, skeleton, x, y;
    /**
     * xActive switches the x and y location ranges on; the two Max flags are computed in the
     * constructor, not read from the settings.
     */
    public final boolean xActive, attributesMax, advancedAttributesMax;
    public final boolean excludeOnEdges;
    public final int cutOff;
    public final double tolerance;
    // maxima detection
    public final double maximaZscore, maximaMaxArea, maximaSegmentationThickness, maximaFitThreshold;
    public final boolean maximaSegmentation, maximaOverlapping, maximaFit;
    public final String maximaOverlappingProperty;
    public final int maximaFitMethod, maximaFitIteration, maximaFitRadius;
    /**
     * Private flags are read through the is...Active methods, some of which add conditions.
     */
    private final boolean imageFilter;
    public final int imageFilterType;
    public final double imageFilterSize;
    // signal
    private final boolean signal, signalCorrelation;
    public final boolean signalRegion;
    public final double signalZscore;
    public final int signalScale;
    // segmentation, colocalization and edge correction
    public final boolean clusterSegmentation, clusterEdgeSegmentation, featureSegmentation;
    public final double areaCutOff;
    public final boolean colocalization;
    public final double colocalizationTolerance;
    public final boolean edgeCorrection, edgeCorrectionDebug;
    public final double edgeCorrectionSigma;
    public final int edgeCorrectionThickness;
    // contour and axis
    public final int boundarySmoothMode, boundarySmoothFactor, boundarySmoothOrder;
    public final double boundarySmoothCutoff, boundaryResolution, boundaryDilate, axisResolution;
    private final boolean fitSpline, orientation;
    public final String orientationLateral, orientationLongitudinal;
    public final Display display;
    /** Settings of the sub-cellular features (septa, patches). */
    public final FeatureParameter feature;
    /** Settings of the cells a chain is cut into, when the settings hold a "CHAIN" entry. */
    public final Parameter chainFilter;

    public ShapeFilter() {
        this(new Property());
    }

    public ShapeFilter(Property p) {
        // The settings are read once here; later changes to p do not reach this filter.
        active = p.getB("ACTIVE", true);
        mode = p.getI("MODE", Boundary.MODE_MEDIAN_AXIS);
        modeDetection = p.getI("MODE_DETECTION", 0);
        modeArea = p.getI("MODE_AREA", Contour.AREA_MODE_BASIC);
        interpolationMode = p.getI("INTERPOLATION_MODE", 0);

        area = range(p, "AREA");
        circularity = range(p, "CIRCULARITY");
        solidity = range(p, "SOLIDITY");
        length = range(p, "LENGTH");
        width = range(p, "WIDTH");
        widthRange = range(p, "WIDTH_RANGE");
        widthVariation = range(p, "WIDTH_VARIATION");
        curvature = range(p, "CURVATURE");
        sinuosity = range(p, "SINUOSITY");
        angularity = range(p, "ANGULARITY");
        angularityRange = range(p, "ANGULARITY_RANGE");
        angularityVariation = range(p, "ANGULARITY_VARIATION");
        intensity = range(p, "INTENSITY");
        zscore = range(p, "ZSCORE");
        nbHole = range(p, "NB_HOLE");
        nbJunction = range(p, "NB_JUNCTION");
        // A plain NB_POLE key takes precedence over MIN_NB_POLE and MAX_NB_POLE and gives the
        // range 0 to its value, e.g. NB_POLE 2 gives 0 to 2.
        nbPole = p.contains("NB_POLE") ? new Range(0, p.getD("NB_POLE", Double.MAX_VALUE)) : range(p, "NB_POLE");
        skeleton = range(p, "SKELETON");
        xActive = p.getB("LOCATION_RANGE", false);
        // The location ranges are not built through range, so their active state is not set from
        // key presence; xActive gates them instead.
        x = p.getRange("LOCATION_X_MIN", "LOCATION_X_MAX", 0, Double.MAX_VALUE);
        y = p.getRange("LOCATION_Y_MIN", "LOCATION_Y_MAX", 0, Double.MAX_VALUE);
        // True when none of these fourteen ranges is both active and narrowed; nbHole, nbPole,
        // nbJunction, skeleton, x and y do not count.
        attributesMax = !narrowed(area, circularity, solidity, length, width, widthRange, widthVariation, curvature,
                sinuosity, angularity, angularityRange, angularityVariation, intensity, zscore);
        // False only when location filtering is on and the x or the y range is narrowed.
        advancedAttributesMax = !xActive || !(x.isNotMax() || y.isNotMax());

        excludeOnEdges = p.getB("EXCLUDE_ON_EDGE", true);
        // The limit is read as a double and capped before the cast, e.g. 1e12 becomes
        // Integer.MAX_VALUE; a negative value stays negative and is ignored by cutOff(filters).
        cutOff = (int) Math.min(Integer.MAX_VALUE, p.getD("NB_LIMIT", 10000));
        tolerance = p.getD("TOLERANCE", 0);

        maximaZscore = p.getD("ADJUSTED_ZSCORE", 5);
        maximaMaxArea = p.getD("MAX_BACKGROUND_AREA", Double.MAX_VALUE);
        // maximaSegmentation and clusterSegmentation both read the SEGMENTATION key, so they
        // always hold the same value.
        maximaSegmentation = p.getB("SEGMENTATION", false);
        maximaSegmentationThickness = p.getD("SEGMENTATION_THICKNESS", 0.1);
        maximaOverlapping = p.getB("OVERLAPPING", false);
        maximaOverlappingProperty = p.getS("OVERLAPPING_PROPERTY", "");
        maximaFit = p.getB("GAUSSIAN_FIT", false);
        maximaFitMethod = p.getI("GAUSSIAN_FIT_METHOD", 1);
        maximaFitIteration = p.getI("GAUSSIAN_FIT_ITERATION", 200);
        maximaFitRadius = p.getI("GAUSSIAN_FIT_RADIUS", 2);
        maximaFitThreshold = p.getD("GAUSSIAN_FIT_THRESHOLD", Double.MAX_VALUE);
        imageFilter = p.getB("FILTER", false);
        imageFilterType = p.getI("FILTER_TYPE", 0);
        imageFilterSize = p.getD("FILTER_SIZE", 1);

        signal = p.getB("SIGNAL", false);
        signalCorrelation = p.getB("SIGNAL_CORRELATION", false);
        signalRegion = p.getB("SIGNAL_REGION", false);
        signalZscore = p.getD("SIGNAL_ZSCORE", 2);
        // A resolution below 1 is raised to 1.
        signalScale = Math.max(1, p.getI("SIGNAL_RESOLUTION", 1));

        clusterSegmentation = p.getB("SEGMENTATION", false);
        clusterEdgeSegmentation = p.getB("SEGMENTATION_EDGE", false);
        featureSegmentation = p.getB("SEGMENTATION_FEATURE", false);
        areaCutOff = p.getD("SEGMENTATION_AREA_FACTOR", 2);
        colocalization = p.getB("COLOCALIZATION", false);
        colocalizationTolerance = p.getD("COLOCALIZATION_THRESHOLD", 0);
        edgeCorrection = p.getB("EDGE_CORRECTION", false);
        edgeCorrectionSigma = p.getD("EDGE_CORRECTION_SIGMA", 2);
        edgeCorrectionThickness = p.getI("EDGE_CORRECTION_THICKNESS", 2);
        edgeCorrectionDebug = p.getB("EDGE_CORRECTION_DEBUG", false);

        boundarySmoothMode = p.getI("BOUNDARY_SMOOTH_MODE", 0);
        boundarySmoothFactor = p.getI("BOUNDARY_SMOOTH_FACTOR", 0);
        boundarySmoothOrder = p.getI("BOUNDARY_SMOOTH_ORDER", 2);
        boundarySmoothCutoff = p.getD("BOUNDARY_SMOOTH_CUTOFF", 0.1);
        boundaryResolution = p.getD("BOUNDARY_RESOLUTION", 1);
        boundaryDilate = p.getD("BOUNDARY_DILATE", 0);
        axisResolution = p.getD("AXIS_RESOLUTION", 1);
        fitSpline = p.getB("FIT_SPLINE", false);
        orientation = p.getB("ORIENTATION", false);
        orientationLateral = p.getS("ORIENTATION_LATERAL", "");
        orientationLongitudinal = p.getS("ORIENTATION_LONGITUDINAL", "");
        display = new Display(p);

        // The features and chain cells have settings of their own; building them from their own
        // settings stops there (a feature has no features, a chain cell no chain).
        feature = p instanceof FeatureParameter ? null : new FeatureParameter(p.getP("FEATURE", new Property()));
        // Only present with a CHAIN entry; a FEATURE entry is not needed, since a missing one
        // yields a feature built from empty settings.
        chainFilter = p.contains("CHAIN") ? new Parameter(p.getP("CHAIN", new Property())) : null;
    }

    /**
     * The range of "MIN_key"-"MAX_key"; without either key it is 0 to max and inactive (it then
     * contains any value, negative or NaN too).
     */
    private static Range range(Property p, String key) {
        Range r = p.getRange("MIN_" + key, "MAX_" + key, 0, Double.MAX_VALUE);
        r.setActive(p.contains("MIN_" + key) || p.contains("MAX_" + key));
        return r;
    }

    private static boolean narrowed(Range... ranges) {
        for (Range r : ranges) {
            if (r.isActive() && r.isNotMax()) {
                return true;
            }
        }
        return false;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isImageFilterActive() {
        return imageFilter;
    }

    public boolean isSignalActive() {
        return signal;
    }

    public boolean isSignalCorrelationActive() {
        // Correlation counts only while signal detection itself is on.
        return signal && signalCorrelation;
    }

    public boolean isFitSplineActive() {
        return fitSpline;
    }

    public boolean isOrientationActive() {
        // The switch alone is not enough; at least one orientation property must be non-empty.
        return orientation && (!orientationLateral.isEmpty() || !orientationLongitudinal.isEmpty());
    }

    // Checks over the filters of a type ///////////////////////////////////

    public static boolean isActive(ShapeFilter[] filters) {
        // True when at least one non-null filter is active.
        return first(filters, f -> true) != null;
    }

    /**
     * The first active filter that has the flag, null when none has.
     */
    private static ShapeFilter first(ShapeFilter[] filters, Predicate<ShapeFilter> flag) {
        // Array order matters: the value-returning checks take their numbers from the first
        // matching filter, not from the largest.
        for (ShapeFilter f : filters) {
            if (f != null && f.active && flag.test(f)) {
                return f;
            }
        }
        return null;
    }

    /**
     * The area range covering every active filter (0 to max without any).
     */
    public static Range area(ShapeFilter[] filters) {
        // A union over the active filters, e.g. areas 10–50 and 20–100 give 10–100; an active
        // filter without area limits has 0 to max and so widens the union to 0 to max.
        double min = Double.MAX_VALUE, max = 0;
        for (ShapeFilter f : filters) {
            if (f != null && f.active) {
                min = Math.min(min, f.area.min);
                max = Math.max(max, f.area.max);
            }
        }
        // With no active filter min stays at Double.MAX_VALUE above max 0, so the default 0 to max
        // is returned.
        return min <= max ? new Range(min, max) : new Range(0, Double.MAX_VALUE);
    }

    public static double areaCutOff(ShapeFilter[] filters) {
        // Starts at 1, so the result is never below 1, e.g. factors 0.5 and 3 give 3.
        double cut = 1;
        for (ShapeFilter f : filters) {
            if (f != null && f.active) {
                cut = Math.max(cut, f.areaCutOff);
            }
        }
        return cut;
    }

    public static int cutOff(ShapeFilter[] filters) {
        int cut = 0;
        for (ShapeFilter f : filters) {
            if (f != null && f.active) {
                cut = Math.max(cut, f.cutOff);
            }
        }
        // With no active filter, or only non-positive limits, Integer.MAX_VALUE is returned.
        return cut > 0 ? cut : Integer.MAX_VALUE;
    }

    /**
     * Objects on the edges are excluded only when every active filter excludes them.
     */
    public static boolean excludeOnEdges(ShapeFilter[] filters) {
        boolean any = false;
        for (ShapeFilter f : filters) {
            if (f != null && f.active) {
                if (!f.excludeOnEdges) {
                    return false;
                }
                any = true;
            }
        }
        // With no active filter the answer is false, not true.
        return any;
    }

    public static boolean edgeCorrection(ShapeFilter[] filters) {
        return first(filters, f -> f.edgeCorrection) != null;
    }

    public static boolean edgeCorrectionDebug(ShapeFilter[] filters) {
        // A debug flag counts only on a filter that also corrects edges.
        return first(filters, f -> f.edgeCorrection && f.edgeCorrectionDebug) != null;
    }

    public static double edgeCorrectionSigma(ShapeFilter[] filters) {
        // Taken from the first active filter that corrects edges, 0 when none does;
        // edgeCorrectionThickness below follows the same rule.
        ShapeFilter f = first(filters, g -> g.edgeCorrection);
        return f != null ? f.edgeCorrectionSigma : 0;
    }

    public static int edgeCorrectionThickness(ShapeFilter[] filters) {
        ShapeFilter f = first(filters, g -> g.edgeCorrection);
        return f != null ? f.edgeCorrectionThickness : 0;
    }

    public static boolean clusterSegmentation(ShapeFilter[] filters) {
        return first(filters, f -> f.clusterSegmentation) != null;
    }

    public static boolean clusterEdgeSegmentation(ShapeFilter[] filters) {
        // Edge segmentation counts only on a filter that also has cluster segmentation.
        return first(filters, f -> f.clusterSegmentation && f.clusterEdgeSegmentation) != null;
    }

    public static boolean featureSegmentation(ShapeFilter[] filters) {
        return first(filters, f -> f.featureSegmentation) != null;
    }

    public static boolean colocalization(ShapeFilter[] filters) {
        return first(filters, f -> f.colocalization) != null;
    }

    /**
     * The largest colocalization distance of the active filters that colocalize.
     */
    public static double colocalizationTolerance(ShapeFilter[] filters) {
        double tolerance = 0;
        for (ShapeFilter f : filters) {
            // A tolerance on a filter with colocalization off is ignored; with no colocalizing
            // filter the result is 0.
            if (f != null && f.active && f.colocalization) {
                tolerance = Math.max(tolerance, f.colocalizationTolerance);
            }
        }
        return tolerance;
    }
}
