package iu.ducret.MicrobeJ;

import ij.gui.EllipseRoi;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Medial axis of one boundary (a cell or a branch of it), with the shapes and measures derived
 * from it. The axis runs from the tip of pole 1 to the tip of pole 2 (its first and last points).
 * The polygons returned by get(index) are: 0 the axis, 1 and 2 the two sides of the contour (from
 * tip to tip), 5 the contour opened at the first tip, 6 the transversal axis at the centre, 13 the
 * short axis (the axis between the pole origins) and 14 the main axis (the straight line between
 * the tips); other indexes give null. Side 1 is on the positive side of getDistFromBoundary.
 */
public class Axis implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final int AXIS = 0, SIDE1 = 1, SIDE2 = 2, CONTOUR = 5, TRANSVERSAL = 6, SHORT_AXIS = 13, MAIN_AXIS = 14;
    private static final int CURVATURE_DELTA = 2;
    private static final double ADJUST_TOLERANCE = 2;

    private final Boundary parent;
    private final Resolution resolution;
    private DoublePolygon axis;
    private DoublePolygon contour;
    private boolean area;
    private int poleMask; // bit 0: pole at the first point, bit 1: pole at the last point
    private boolean sidesFlipped;
    private int index;
    private int polarityStatus = Boundary.ORIENTATION_UNDETERMINED;
    /**
     * Always two slots, indexed by pole number, null where that end has no pole.
     */
    private Pole[] poles = new Pole[2];
    private double[] widths = new double[0];
    private double width = Double.NaN;
    private DoublePolygon shortAxis;

    public Axis(Boundary parent, DoublePolygon polygon, int poleType, double resolution) {
        // poleType 2 or more gives poles at both ends (mask 3), 1 a pole at the first end only, 0
        // none; the path is not adjusted.
        this(parent, polygon, poleType, resolution, false, poleType >= 2 ? 3 : poleType == 1 ? 1 : 0);
    }

    /**
     * With adjust, the raw path (e.g. a pixel skeleton) is simplified, re-centred between the
     * sides of the contour and smoothed first. The ends flagged in poleMask are extended to the
     * contour and get a pole.
     */
    public Axis(Boundary parent, DoublePolygon polygon, int poleType, double resolution, boolean adjust, int poleMask) {
        this(parent, polygon, poleType, resolution, adjust, poleMask, true);
    }

    private Axis(Boundary parent, DoublePolygon polygon, int poleType, double resolution, boolean adjust, int poleMask, boolean extend) {
        this.parent = parent;
        // A resolution of 0 or NaN falls back to 1.
        this.resolution = new Resolution(resolution != 0 && !Double.isNaN(resolution) ? resolution : 1);
        // Without a pole type the mask is cleared; otherwise only its two low bits are kept.
        this.poleMask = poleType > 0 ? poleMask & 3 : 0;
        DoublePolygon p = parent.getPolygon();
        // Only a closed polygon of more than two points gives an area; without one there is no
        // contour, and widths, poles and sides stay empty or null.
        area = p.isPolygon() && p.npoints > 2;
        contour = area ? p : null;
        axis = polygon.duplicate(DoublePolygon.POLYLINE);
        if (area && adjust && axis.npoints > 2) {
            AxisAdjuster adjuster = new AxisAdjuster(axis, this.resolution);
            adjuster.run(contour, AxisAdjuster.MODE_BASIC, ADJUST_TOLERANCE);
            DoublePolygon adjusted = adjuster.getAdjustedPolygon(true);
            // An adjusted path of fewer than two points is dropped and the raw path kept.
            if (adjusted.npoints > 1)
                axis = adjusted.duplicate(DoublePolygon.POLYLINE);
        }
        // The ends are prolonged before interpolation, so the added end segments are interpolated
        // with the rest of the axis.
        if (area && extend && axis.npoints > 1) {
            if ((this.poleMask & 1) != 0)
                extend(true);
            if ((this.poleMask & 2) != 0)
                extend(false);
        }
        if (axis.npoints > 1)
            this.resolution.interpolate(axis);
        // update comes last: poles, widths and short axis are read from the final axis.
        update();
    }

    /**
     * An axis on a bone of the skeleton; its free ends are its poles. The ends of a bone cut by
     * the border of a parent mask are not prolonged to the contour.
     */
    public Axis(Boundary parent, Bone bone, double resolution) {
        // A bone cut by the border of the parent mask is not extended.
        this(parent, bone.getDoublePolygon(), bone.getType(), resolution, true, getPoleMask(bone), !bone.isTruncated());
    }

    private static int getPoleMask(Bone bone) {
        // An end with at most one node is a free end.
        boolean start = bone.getNodeCount(0) <= 1, end = bone.getNodeCount(1) <= 1;
        switch (bone.getType()) {
            case 2:
                return 3;
            case 1:
                // With one pole, the pole goes at the start when the start is free or the end is
                // not, otherwise at the end.
                return start || !end ? 1 : 2;
            default:
                return 0;
        }
    }

    /** Prolongs the first (or last) segment of the axis up to the contour. */
    private void extend(boolean first) {
        int n = axis.npoints;
        int e = first ? 0 : n - 1;
        // b is the point two steps in from the end, clamped to the axis; on a two-point axis it is
        // the other end.
        int b = first ? Math.min(n - 1, 2) : Math.max(0, n - 3);
        FloatPoint p = DoublePolygon.getProjection(axis.xpoints[e], axis.ypoints[e], axis.xpoints[b], axis.ypoints[b], contour);
        // No hit on the contour, or a hit within 0.1 of the tip, leaves the axis as it is, so no
        // near-duplicate point is added.
        if (!p.isNaN() && Geometry.getDist(p.x, p.y, axis.xpoints[e], axis.ypoints[e]) > 0.1)
            axis.addPoint(p, first);
    }

    /** Recomputes poles, widths and short axis from the axis and the contour. */
    private void update() {
        // One uncalibrated width per axis point, NaN where the chord does not cross the contour.
        widths = area ? getWidths(contour, axis, null) : new double[0];
        double median = Geometry.median(widths);
        poles = new Pole[2];
        // Poles need an area, more than two axis points and a measurable median width.
        if (area && axis.npoints > 2 && !Double.isNaN(median)) {
            // Pole 2 is built on a reversed copy, so it is walked from the last tip inward like
            // pole 1 from the first.
            DoublePolygon reversed = axis.duplicate().reverse();
            for (int i = 0; i < 2; i++)
                if ((poleMask & (1 << i)) != 0) {
                    poles[i] = new Pole(contour, i == 0 ? axis : reversed, Pole.MODE_DEFAULT, median);
                    poles[i].setIndex(i);
                }
        }
        // Without pole origins the short axis and the width span the whole axis.
        int start = 0, end = axis.npoints - 1;
        if (poles[0] != null && !poles[0].origin.isNaN())
            start = axis.getNearestIndex(poles[0].origin.x, poles[0].origin.y);
        if (poles[1] != null && !poles[1].origin.isNaN())
            end = axis.getNearestIndex(poles[1].origin.x, poles[1].origin.y);
        // When the origins cross (start >= end), the short axis is the single point at end.
        shortAxis = axis.npoints > 0 ? (start < end ? axis.sub(start, end) : axis.sub(end, end)) : new DoublePolygon(DoublePolygon.POLYLINE);
        // With origins at indexes 3 and 17, the widths at points 3 to 17 (15 values) give the
        // median; when the origins cross, all widths are used.
        double[] inner = start < end ? Arrays.copyOfRange(widths, start, end + 1) : widths;
        width = widths.length > 0 ? Geometry.median(inner) : Double.NaN;
    }

    /** Whether the roi is a line (straight, segmented or freehand): its axis is the line itself. */
    public static boolean isPolyLine(Roi roi) {
        return roi != null && roi.isLine();
    }

    public static boolean isEllipse(Roi roi) {
        return roi instanceof EllipseRoi;
    }

    // Identity //////////////////////////////////////////////////////////////

    public Boundary getParent() {
        return parent;
    }

    public ImCalibration getCalibration() {
        return parent.getCalibration();
    }

    public int getPosition() {
        return parent.getPosition();
    }

    public int getChannel() {
        return parent.getChannel();
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** Boundary.WRONG without axis, POINT for a one-point axis, POLYLINE without area, else UNDEFINED. */
    public int getStatus() {
        if (axis.npoints == 0)
            return Boundary.WRONG;
        if (axis.npoints == 1)
            return Boundary.POINT;
        return area ? Boundary.UNDEFINED : Boundary.POLYLINE;
    }

    public boolean isStatusPoint() {
        return getStatus() == Boundary.POINT;
    }

    /** Number of poles. */
    public int getPoletype() {
        // The number of set bits: mask 3 gives 2 poles, 1 or 2 gives 1.
        return Integer.bitCount(poleMask);
    }

    /** True when the boundary can only come from the axis: the source had no area outline. */
    public boolean isBoundaryChanged() {
        return !area && axis.npoints > 0;
    }

    /**
     * Outline rebuilt from the axis: a rod with round caps of the axis width around the short
     * axis, or a one-pixel sheath around an axis without width.
     */
    public DoublePolygon getBoundary() {
        // Without a width the outline is a one-pixel sheath around the axis.
        if (Double.isNaN(width) || width <= 0)
            return axis.getSheath(1);
        // A one-point short axis gives a 36-point circle whose diameter is the width.
        return shortAxis.npoints > 1 ? shortAxis.getBoundary(width, 0, 1, 1) : DoublePolygon.getOval(getCenter().x, getCenter().y, width / 2, 36);
    }

    // Polygons //////////////////////////////////////////////////////////////

    public DoublePolygon get() {
        return get(AXIS);
    }

    public DoublePolygon get(int i) {
        switch (i) {
            case AXIS:
                return axis;
            case SIDE1:
            case SIDE2:
                DoublePolygon[] sides = getSides();
                // sides[0] serves SIDE1 and sides[1] SIDE2.
                return sides != null ? sides[i - 1] : null;
            case CONTOUR:
                return getOpenContour();
            case TRANSVERSAL:
                // The transversal axis is taken at the axis point nearest the centre.
                return axis.npoints > 0 ? getTranservalAxis(axis.getNearestIndex(getCenter().x, getCenter().y)) : null;
            case SHORT_AXIS:
                return shortAxis;
            case MAIN_AXIS:
                if (axis.npoints < 2)
                    return null;
                DoublePolygon main = new DoublePolygon(DoublePolygon.POLYLINE);
                main.addPoint(axis.getFirst());
                main.addPoint(axis.getLast());
                return main;
            default:
                return null;
        }
    }

    /** The contour as a path starting and ending at its point nearest to the first tip, null without area. */
    private DoublePolygon getOpenContour() {
        if (!area || axis.npoints == 0)
            return null;
        FloatPoint a = contour.getNearestPoint(axis.xpoints[0], axis.ypoints[0]);
        DoublePolygon[] parts = contour.split(a.x, a.y);
        // The contour must open into a single path; any other split gives null.
        return parts.length == 1 && parts[0].isPolyline() ? parts[0] : null;
    }

    /** The two parts of the contour between the tips, side 1 first, both from tip 1 to tip 2. */
    private DoublePolygon[] getSides() {
        DoublePolygon open = getOpenContour();
        if (open == null || axis.npoints < 2)
            return null;
        FloatPoint b = contour.getNearestPoint(axis.xpoints[axis.npoints - 1], axis.ypoints[axis.npoints - 1]);
        DoublePolygon[] parts = open.split(b.x, b.y);
        if (parts.length < 2)
            return null;
        // parts[1] runs from tip 2 back to tip 1, so it is reversed and both sides run from tip 1
        // to tip 2.
        DoublePolygon s1 = parts[0], s2 = parts[1].reverse();
        // side 1 is the part whose middle lies on the positive side
        FloatPoint m = s1.getPointRelative(0.5);
        // getSide honours sidesFlipped, so flipSides swaps which part is returned as side 1.
        return getSide(m.x, m.y) < 0 ? new DoublePolygon[] {s2, s1} : new DoublePolygon[] {s1, s2};
    }

    public DoublePolygon getExtremities() {
        DoublePolygon e = new DoublePolygon(DoublePolygon.POINT);
        if (axis.npoints > 0)
            e.addPoint(axis.xpoints[0], axis.ypoints[0]);
        if (axis.npoints > 1)
            e.addPoint(axis.xpoints[axis.npoints - 1], axis.ypoints[axis.npoints - 1]);
        return e;
    }

    /** Concentric rings around the centre, step apart, leaving out those closer than start. */
    public DoublePolygon[] getConcentricAxis(double step, double start) {
        if (!area)
            return new DoublePolygon[0];
        DoublePolygon[] rings = contour.getConcentricPolygon(getCenter(), step);
        // With step 2 and start 5, first is 3 and rings 0 to 2 are left out.
        int first = (int) Math.ceil(start / step);
        return first > 0 && first < rings.length ? Arrays.copyOfRange(rings, first, rings.length) : rings;
    }

    // Transversal axes ////////////////////////////////////////////////////////

    /** Transversal axis [side-1 end, axis point, side-2 end] at point i of the axis. */
    public DoublePolygon getTranservalAxis(int i) {
        return getTranservalAxis(i, axis);
    }

    /** Transversal axis at point i of path, limited by this axis' contour. */
    public DoublePolygon getTranservalAxis(int i, DoublePolygon path) {
        DoublePolygon t = getTranservalAxis(i, path, contour);
        // The chord is reversed when needed so that its first end is on side 1.
        if (t.npoints == 3 && (getSide(t.xpoints[0], t.ypoints[0]) < 0))
            t.reverse();
        return t;
    }

    /** Transversal axis at the axis point nearest to (x, y). */
    public DoublePolygon getTranservalAxis(double x, double y) {
        return getTranservalAxis(axis.getNearestIndex(x, y));
    }

    /**
     * Chord of shape through point i of path, perpendicular to it: [end A, path point, end B], or
     * only the path point when the chord does not cut the shape on both sides.
     */
    public static DoublePolygon getTranservalAxis(int i, DoublePolygon path, DoublePolygon shape) {
        // Out-of-range or degenerate input gives a path of at most the one point, never null.
        if (shape == null || path == null || i < 0 || i >= path.npoints || path.npoints < 2) {
            DoublePolygon d = new DoublePolygon(DoublePolygon.POLYLINE);
            if (path != null && i >= 0 && i < path.npoints)
                d.addPoint(path.xpoints[i], path.ypoints[i]);
            return d;
        }
        // The adjuster only serves to cut the chord at a right angle (PI / 2) to the path.
        DoublePolygon t = new AxisAdjuster(path, 0).getTranservalAxis(i, path, shape, Math.PI / 2);
        // A chord that reaches the shape on one side only shrinks to the path point, so callers
        // treat only three points as a real chord.
        if (t.npoints == 3 && (t.getPoint(0).isNaN() || t.getPoint(2).isNaN())) {
            DoublePolygon d = new DoublePolygon(DoublePolygon.POLYLINE);
            d.addPoint(t.getPoint(1));
            return d;
        }
        t.setType(DoublePolygon.POLYLINE);
        return t;
    }

    // Widths ///////////////////////////////////////////////////////////////////

    /** Widths of shape across each point of profile (NaN where not measurable), calibrated by cal when given. */
    public static double[] getWidths(DoublePolygon shape, DoublePolygon profile, ImCalibration cal) {
        if (profile == null)
            return new double[0];
        double[] w = new double[profile.npoints];
        for (int i = 0; i < w.length; i++) {
            DoublePolygon t = getTranservalAxis(i, profile, shape);
            // The width is the chord length, NaN without a full chord, calibrated when cal is
            // given.
            double d = t.npoints == 3 ? t.getLength(true) : Double.NaN;
            w[i] = cal != null ? cal.getDistance(d) : d;
        }
        return w;
    }

    public double[] getWidths(DoublePolygon profile, ImCalibration cal) {
        return getWidths(contour, profile, cal);
    }

    public double[] getWidths() {
        return widths;
    }

    /** Median width between the poles. */
    public double getWidth() {
        return width;
    }

    public Stat getWidthStat() {
        return new Stat(widths);
    }

    // Shape measures /////////////////////////////////////////////////////////

    /** The point halfway along the axis. */
    public FloatPoint getCenter() {
        return axis.npoints > 1 ? axis.getPointRelative(0.5) : axis.getFirst();
    }

    public double getLength() {
        return axis.getLength(true);
    }

    /** Length of the axis between the pole origins. */
    public double getShortLength() {
        return shortAxis.getLength(true);
    }

    public double getSinuosity() {
        return axis.getSinuosity();
    }

    /** Orientation of the tip-to-tip line, in degrees (see Geometry.getOrientation). */
    public double getOrientation() {
        return axis.npoints > 1 ? Geometry.getOrientation(axis.getFirst(), axis.getLast()) : Double.NaN;
    }

    public double[] getCurvatures() {
        return axis.npoints > 2 ? axis.getCurvature(CURVATURE_DELTA) : new double[0];
    }

    public double getCurvature() {
        return Geometry.mean(getCurvatures());
    }

    public double[] getAngularities() {
        return axis.npoints > 2 ? axis.getAngularity(CURVATURE_DELTA, false, 0, axis.npoints - 1) : new double[0];
    }

    /** The largest turning angle along the axis. */
    public double getAngularity() {
        return Geometry.max(getAngularities());
    }

    public Stat getAngularityStat() {
        return new Stat(getAngularities());
    }

    /** Calibrated normalised shape: short length, widths along the short axis and pole profiles. */
    public ContourShape getContourShape() {
        ImCalibration cal = getCalibration();
        double[] w = getWidths(contour, shortAxis, cal);
        double length = cal != null ? cal.getDistance(getShortLength()) : getShortLength();
        double[][] e = new double[ContourShape.POLES_COUNT][];
        for (int i = 0; i < e.length; i++) {
            if (poles[i] != null) {
                e[i] = poles[i].getEccentricity();
            } else {
                e[i] = new double[ContourShape.POLES_ANGLE_COUNT];
                // A missing pole gets a profile of all 1s, so ContourShape always gets POLES_COUNT
                // profiles.
                Arrays.fill(e[i], 1);
            }
        }
        return new ContourShape(length, w, e);
    }

    /** The profile itself (method 0) or its ratio to its mean. */
    public double[] getProfile(double[] profile, int method) {
        if (method == 0)
            return profile.clone();
        double mean = Geometry.mean(profile);
        double[] r = new double[profile.length];
        // Ratio to the mean: {2, 4, 6} gives {0.5, 1, 1.5}; a zero mean gives infinities or NaN.
        for (int i = 0; i < r.length; i++)
            r[i] = profile[i] / mean;
        return r;
    }

    // Positions ////////////////////////////////////////////////////////////////

    public RelativePosition getRelativePosition(double x, double y, int origin) {
        RelativePosition rp = new RelativePosition(this, x, y, origin);
        rp.setIndiceAxis(index);
        return rp;
    }

    /** Position along the short axis, from its relative position rel (0 to 1): 1 at pole 1, -1 at pole 2. */
    public double getXrel(double rel) {
        // rel 0 gives 1 (pole 1), 0.5 gives 0 (centre), 1 gives -1 (pole 2).
        return 1 - 2 * rel;
    }

    /** +1 when (x, y) is on side 1 of the axis, -1 on side 2, 0 on it. */
    private int getSide(double x, double y) {
        if (axis.npoints < 2)
            return 0;
        ProjectionPoint pp = axis.getProjectionOrthogonal(x, y);
        // The segment index is clamped so that i + 1 is a valid point even when the projection
        // falls on the last point.
        int i = Math.max(0, Math.min(axis.npoints - 2, pp.index));
        // The sign of the 2D cross product of the segment direction and the offset of the point
        // tells on which side of the segment the point lies.
        double cross = (axis.xpoints[i + 1] - axis.xpoints[i]) * (y - axis.ypoints[i]) - (axis.ypoints[i + 1] - axis.ypoints[i]) * (x - axis.xpoints[i]);
        int s = cross > 0 ? 1 : cross < 0 ? -1 : 0;
        // sidesFlipped inverts the sign, so the sides keep their names after flipSides or
        // flipPoles.
        return sidesFlipped ? -s : s;
    }

    /**
     * Distance from (px, py) to the contour along the ray towards (x, y), positive when (x, y) is
     * on side 1 (the ray is taken perpendicular to the axis when both points coincide). NaN when
     * the ray misses the contour.
     */
    public double getDistFromBoundary(float px, float py, double x, double y) {
        if (!area)
            return Double.NaN;
        double dx = x - px, dy = y - py;
        int side = getSide(x, y);
        // When both points coincide the ray runs to the side-1 end of the chord, so the result is
        // positive.
        if (dx == 0 && dy == 0) {
            DoublePolygon t = getTranservalAxis(axis.getNearestIndex(px, py));
            if (t.npoints < 3)
                return Double.NaN;
            dx = t.xpoints[0] - px;
            dy = t.ypoints[0] - py;
            side = 1;
        }
        FloatPoint p = DoublePolygon.getProjection(px + dx, py + dy, px, py, contour);
        double d = Geometry.getDist(px, py, p.x, p.y);
        return side < 0 ? -d : d;
    }

    // Poles and polarity /////////////////////////////////////////////////////

    public Pole[] getPoles() {
        ArrayList<Pole> list = new ArrayList<>();
        for (Pole p : poles)
            if (p != null)
                list.add(p);
        return list.toArray(new Pole[0]);
    }

    public Pole getPole(int i) {
        return i >= 0 && i < poles.length ? poles[i] : null;
    }

    /** The pole whose centre is the nearest to (x, y). */
    public Pole getPole(double x, double y) {
        Pole best = null;
        double min = Double.MAX_VALUE;
        // A strict comparison keeps the first of two equidistant poles; null when there is no
        // pole.
        for (Pole p : poles)
            if (p != null && p.getCenterDistWith(x, y) < min) {
                min = p.getCenterDistWith(x, y);
                best = p;
            }
        return best;
    }

    public void flipPoles() {
        Pole[] previous = poles;
        axis.reverse();
        // Swaps bits 0 and 1: mask 1 (pole at the first point) becomes 2.
        poleMask = ((poleMask & 1) << 1) | ((poleMask & 2) >> 1);
        // the sides keep their names although the axis now runs the other way
        sidesFlipped = !sidesFlipped;
        // update builds new poles on the reversed axis, so the signals must be copied from the
        // previous array kept above.
        update();
        // the signals measured on the poles follow them to their new places
        for (int i = 0; i < 2; i++)
            if (poles[i] != null && previous[1 - i] != null)
                poles[i].signal = previous[1 - i].signal;
    }

    public void flipSides() {
        sidesFlipped = !sidesFlipped;
    }

    public int gePolarityStatus() {
        return polarityStatus;
    }

    /** Orients the poles like those of the reference axis (nearest tips together). */
    public boolean setPolarity(Axis reference) {
        if (reference == null || reference.axis.npoints < 2 || axis.npoints < 2)
            return false;
        FloatPoint a0 = axis.getFirst(), a1 = axis.getLast(), b0 = reference.axis.getFirst(), b1 = reference.axis.getLast();
        // Flips when pairing crossed tips is shorter: tips (0,0) and (10,0) against reference tips
        // (10,0) and (0,0) give 0 crossed against 20 straight.
        if (Geometry.getDist(a0, b1) + Geometry.getDist(a1, b0) < Geometry.getDist(a0, b0) + Geometry.getDist(a1, b1))
            flipPoles();
        // The status is the larger of ORIENTATION_DEFINED and the status of the reference.
        polarityStatus = Math.max(Boundary.ORIENTATION_DEFINED, reference.polarityStatus);
        return true;
    }

    /**
     * Orients the sides by the lateral criterion and the poles by the longitudinal one. A criterion
     * is "Length" (the longer side, or pole, first), "Width" (the wider pole first) or "Intensity"
     * (the pole of higher mean signal first, from the last getSignal); a leading '-' asks for the
     * opposite; an empty criterion is ignored. Returns whether a criterion could be applied.
     */
    public boolean setPolarity(String lateral, String longitudinal) {
        // A criterion that applies but cannot decide (equal or NaN values) makes the status
        // UNDEFINED and the result false, even when the other criterion decided.
        boolean set = false, tie = false;
        // Sides are set first; flipPoles keeps the side names, so a later pole flip does not undo
        // this choice.
        int lat = compare(lateral, true);
        if (lat != Integer.MIN_VALUE) {
            set = true;
            tie |= lat == 0;
            if (lat < 0)
                flipSides();
        }
        int lon = compare(longitudinal, false);
        if (lon != Integer.MIN_VALUE) {
            set = true;
            tie |= lon == 0;
            if (lon < 0)
                flipPoles();
        }
        polarityStatus = !set ? Boundary.ORIENTATION_UNDETERMINED : tie ? Boundary.ORIENTATION_UNDEFINED : Boundary.ORIENTATION_DEFINED;
        return set && !tie;
    }

    /** Sign of (first - second) by the criterion, MIN_VALUE when it does not apply. */
    private int compare(String criterion, boolean sides) {
        if (criterion == null || criterion.trim().isEmpty())
            return Integer.MIN_VALUE;
        String c = criterion.trim().toLowerCase();
        int sign = c.startsWith("-") ? -1 : 1;
        // "-Width" becomes sign -1 and "width".
        c = c.startsWith("-") ? c.substring(1) : c;
        double a, b;
        if (sides) {
            DoublePolygon[] s = getSides();
            // Only "length" applies to the sides.
            if (s == null || !c.equals("length"))
                return Integer.MIN_VALUE;
            a = s[0].getLength(true);
            b = s[1].getLength(true);
        } else {
            if (poles[0] == null || poles[1] == null)
                return Integer.MIN_VALUE;
            switch (c) {
                case "length":
                    a = poles[0].length;
                    b = poles[1].length;
                    break;
                case "width":
                    a = poles[0].width;
                    b = poles[1].width;
                    break;
                case "intensity":
                    a = getMeanSignal(poles[0]);
                    b = getMeanSignal(poles[1]);
                    break;
                default:
                    return Integer.MIN_VALUE;
            }
        }
        // NaN counts as a tie, not as a criterion that does not apply.
        if (Double.isNaN(a) || Double.isNaN(b))
            return 0;
        // Double.compare gives -1, 0 or 1, so the result is a sign whatever the values.
        return sign * Double.compare(a, b);
    }

    private static double getMeanSignal(Pole p) {
        // Only the first signal of the pole is read.
        return p.signal != null && p.signal.length > 0 && p.signal[0] != null ? p.signal[0].mean : Double.NaN;
    }

    // Image-based work ///////////////////////////////////////////////////////

    /**
     * Moves each axis point to the intensity-weighted centre of its transversal chord in ip (the
     * ridge of the signal), then smooths the axis and recomputes what derives from it.
     */
    public void setCorrectedAxis(ImageProcessor ip) {
        if (ip == null || !area || axis.npoints < 3)
            return;
        DoublePolygon corrected = new DoublePolygon(DoublePolygon.POLYLINE);
        for (int i = 0; i < axis.npoints; i++) {
            DoublePolygon t = getTranservalAxis(i);
            double x = axis.xpoints[i], y = axis.ypoints[i];
            // The tips, and points whose chord is not complete, keep their place.
            if (i > 0 && i < axis.npoints - 1 && t.npoints == 3) {
                // About one sample per unit of chord length, at least two intervals: a chord of
                // 7.3 gives n = 8 and 9 samples.
                int n = Math.max(2, (int) Math.ceil(t.getLength(true)));
                double[] v = new double[n + 1];
                double min = Double.MAX_VALUE;
                for (int k = 0; k <= n; k++) {
                    double f = (double) k / n;
                    v[k] = ip.getInterpolatedValue(t.xpoints[0] + f * (t.xpoints[2] - t.xpoints[0]), t.ypoints[0] + f * (t.ypoints[2] - t.ypoints[0]));
                    min = Math.min(min, v[k]);
                }
                // Subtracting the minimum makes all weights non-negative and keeps the background
                // along the chord from pulling the point toward the chord's middle.
                double sw = 0, sf = 0;
                for (int k = 0; k <= n; k++) {
                    sw += v[k] - min;
                    sf += (v[k] - min) * k / n;
                }
                // A flat profile (all weights 0) keeps the point where it is.
                if (sw > 0) {
                    // f is the fraction of the chord from its side-1 end: all weight on the last
                    // sample gives f = 1, the side-2 end.
                    double f = sf / sw;
                    x = t.xpoints[0] + f * (t.xpoints[2] - t.xpoints[0]);
                    y = t.ypoints[0] + f * (t.ypoints[2] - t.ypoints[0]);
                }
            }
            corrected.addPoint(x, y);
        }
        resolution.fitSpline(corrected);
        // The axis is replaced, and all that derives from it rebuilt, only when the spline keeps
        // at least two points.
        if (corrected.npoints > 1) {
            axis = corrected.duplicate(DoublePolygon.POLYLINE);
            update();
        }
    }

    /** Signal of the whole boundary in ip; the signal of each pole is measured and kept as well. */
    public Signal getSignal(int imageIndex, ImageProcessor ip, int sampling, Statistics counter) {
        // The pole signals are kept on the poles, where the "Intensity" criterion and
        // getIntensityValues read them.
        for (Pole p : poles)
            if (p != null && p.getRoi() != null)
                p.setSignal(imageIndex, ip, sampling, counter);
        return Boundary.getSignal(ip, parent.getRoi(), sampling, counter);
    }

    /** Intensity of each pole, from the signals measured by getSignal. */
    public IntensityValue[] getIntensityValues() {
        Pole[] p = getPoles();
        IntensityValue[] values = new IntensityValue[p.length];
        for (int i = 0; i < p.length; i++)
            values[i] = p[i].getIntensityValue();
        return values;
    }

    /** Septa (FeatureParameter.SEPTUM) or patches found along this axis. */
    public Particle[] getFeatures(ImageProcessor[] processors, FeatureParameter parameter) {
        return parameter.type == FeatureParameter.SEPTUM ? Septum.getSepta(this, processors, parameter) : Patch.getPatches(this, processors, parameter);
    }

    /** Draws the axes, sides and poles selected in display, in the rejected colour when not verified. */
    public void setToOverlay(Overlay overlay, Display display, boolean verify) {
        // Overlay positions count from 1.
        int position = getPosition() + 1;
        DisplayColor[] colors = {display.longAxis, display.side1, display.side2, display.transAxis, display.shortAxis, display.mainAxis};
        int[] indexes = {AXIS, SIDE1, SIDE2, TRANSVERSAL, SHORT_AXIS, MAIN_AXIS};
        for (int i = 0; i < colors.length; i++)
            if (colors[i].active) {
                DoublePolygon p = get(indexes[i]);
                // Shapes that are absent or empty are skipped; without verify, everything is drawn
                // in the rejected colour.
                if (p != null && p.npoints > 0)
                    overlay.add(p.getRoi("", position, verify ? colors[i].color : display.rejectedTransparent.color));
            }
        DisplayColor[] poleColors = {display.pole1, display.pole2};
        for (int i = 0; i < 2; i++)
            if (poles[i] != null && poleColors[i].active && poles[i].getPolygon() != null && poles[i].getPolygon().npoints > 0) {
                Roi r = poles[i].getPolygon().getRoi("", position, verify ? poleColors[i].color : display.rejectedTransparent.color);
                overlay.add(r);
            }
    }
}
