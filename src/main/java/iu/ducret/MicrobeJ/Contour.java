/*
 * Holds one object's outline as an ImageJ Roi, or a point drawn as a small oval, together with the
 * shape measurements derived from it. Each constructor fixes an immutable raw Roi and passes it to
 * setRoi. setRoi takes mask, holes, edge flag and axis from ContourRoi or SectorRoi inputs, stamps
 * the one-based position, classifies the shape and calls setBoundaryProperty to fill area,
 * perimeter, Feret, circularity and related fields. The roi field is kept only when it differs
 * from raw, and the cached bounds and polygon are cleared on each change so they rebuild lazily.
 * Static helpers rebuild outlines by interpolation, smoothing, circle or ellipse fitting, and
 * updateRoi swaps the current outline for one of these while raw stays as it was.
 */
package iu.ducret.MicrobeJ;

import ij.gui.EllipseRoi;
import ij.gui.OvalRoi;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.process.Blitter;
import ij.process.EllipseFitter;
import ij.process.FloatPolygon;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Fields marked transient (bounds, rawBounds, polygon, maskParent) are not serialized; bounds and
 * polygon rebuild on their next getter call, while maskParent comes back null.
 */
public class Contour implements Serializable {

    /**
     * Null whenever the current outline equals raw (see setRoi), so read it through getRoi rather
     * than directly.
     */
    protected Roi roi; // current Roi
    protected final Roi raw; // original Roi
    protected Roi convexHull; // convex hull Roi
    /**
     * Subtracted from the pixel areas computed in setBoundaryProperty and drawn into masks by
     * getMask; set only through setHoles or a ContourRoi passed to setRoi.
     */
    protected Roi[] holes; // Rois in holes
    protected FloatPolygon stem; // axis polygon
    protected boolean useParentStem;
    /**
     * Zero-based: setRoi writes position + 1 onto the Roi, and isPresent(int) compares against
     * that one-based number.
     */
    protected int position; // position in a collection or a parent
    private boolean edge; // true when at edge boundary
    protected int channel; // channel Id
    /**
     * -1 means unassigned; isPresent treats any negative stored slice or frame as matching every
     * query.
     */
    protected int slice = -1; // slice (z)
    protected int frame = -1; // frame (t)
    protected float areaPixel; // area in pixel unit
    protected float area; // calibrated area
    protected float minFeret; // minimal Feret's diameter (according to calibration)
    protected float maxFeret; // maximal Feret's diameter (according to calibration)
    protected float perimeter; // perimeter (according to calibration)
    protected float circularity; // circularity index
    protected float roundness; // roundness index
    protected float aspectRatio; // aspect ratio index
    protected float solidity;
    protected float orientation; // orientation angle (in degrees)
    protected float length; // calibrated length
    protected float width; // calibrated width
    protected float shortLength; // short length
    protected Stat widthStat; // width statistics
    protected float curvature; // total curvature
    protected float angularity; // total angularity
    protected float sinuosity; // sinuosity index (1=straight; >1=sinuous)
    protected Stat angularityStat; // angularity statistics
    protected FloatPoint center; // center coordinate
    protected FloatPoint centroid; // centroid coordinate
    protected transient Rectangle bounds; // contour's bounding box
    protected transient Rectangle rawBounds; // bounding box of raw Roi
    /**
     * Carries its own scale; getMask reuses it only when that scale equals the requested one
     * exactly.
     */
    private Mask mask; // mask processor
    protected transient DoublePolygon polygon; // polygon object
    /**
     * True for contours built from a Roi, false for point contours; setBoundaryProperty only
     * overwrites center when it is true.
     */
    protected boolean isRoi;
    protected boolean isPolyLine;
    protected boolean isEllipse;
    public static final float DEFAULT_RADIUS = 2;
    protected float radius = DEFAULT_RADIUS; // ROI radius for points
    protected final ImCalibration calibration; // calibration object
    protected Particle parent; // parent object (particle class)
    protected int shapeIndex; // Shape ID
    private transient ImageProcessor maskParent; // referent particle mask
    /**
     * Names are indexed by the AREA_MODE codes below; getSmoothedRoi reads the same codes as
     * smoothing modes, 0 for spline smoothing and 1 for Butterworth.
     */
    public static final String AREA_MODE_NAME[] = {"Basic", "Smoothed", "Circle", "Ellipse"};
    public static final int AREA_MODE_BASIC = 0;
    public static final int AREA_MODE_SMOOTHED = 1;
    public static final int AREA_MODE_CIRCLE = 2;
    public static final int AREA_MODE_ELLIPSE = 3;

    public Contour(DoublePolygon polygon, int position) {
        this(polygon.getRoi(), position);
    }

    public Contour(Roi roi, int position) {
        this(roi, position, null);
    }

    /**
     * isRoi is assigned only after setRoi has run, so the measurement pass triggered here runs
     * with isRoi still false.
     */
    public Contour(Roi roi, int position, ImCalibration calibration) {
        this.position = position;
        this.calibration = calibration != null ? calibration : new ImCalibration();
        // The clone becomes raw, so the position stamp in setRoi and any later edits land on the
        // copy rather than on the caller's Roi.
        raw = (Roi) roi.clone();
        setRoi(raw);
        isRoi = true;
    }

    public Contour(double x, double y) {
        this(x, y, 0);
    }

    public Contour(double x, double y, int position) {
        this(x, y, position, null);
    }

    public Contour(double x, double y, int position, ImCalibration calibration) {
        this.position = position;
        this.calibration = calibration != null ? calibration : new ImCalibration();
        // The radius must be set before raw is built because the oval's box depends on it: with
        // the default 2, a point at (10, 10) gets an oval spanning 8..12 on both axes.
        setRadius(DEFAULT_RADIUS);
        raw = new OvalRoi(x - radius, y - radius, radius * 2, radius * 2);
        setRoi(raw);
        setMask(null);
        // Set explicitly because setBoundaryProperty leaves center alone when isRoi is false.
        setCenter(x, y);
        isRoi = false;
    }

    /**
     * The other contour's current Roi, not its raw one, becomes this copy's raw outline, and
     * measurements are recomputed from it. Holes, stem and edge flag carry over only when that Roi
     * is a ContourRoi or SectorRoi. Width, curvature and angularity statistics are not copied.
     */
    public Contour(Contour contour) {
        this(contour.getRoi(), contour.getPosition(), contour.getCalibration());
        parent = contour.getParent();
        slice = contour.getSlice();
        frame = contour.getFrame();
        channel = contour.getChannel();
        shapeIndex = contour.getShapeIndex();
        // The mask is duplicated so the two contours can be edited independently; maskParent, by
        // contrast, is shared by reference.
        mask = contour.mask != null ? contour.mask.duplicate() : null;
        maskParent = contour.maskParent;
    }

    public Contour duplicate() {
        return new Contour(this);
    }

    // ROI functions //////////////////////////////////////////////////////////
    public Roi getRoi() {
        return roi != null ? roi : raw;
    }

    public final void setRoi(DoublePolygon polygon) {
        if (polygon != null) {
            setRoi(polygon.getRoi());
        }
    }

    /**
     * Order matters: holes, mask, edge flag and axis are taken from the Roi before
     * setBoundaryProperty runs, so the measured areas already subtract the new holes.
     */
    public final void setRoi(Roi roi) {
        if (roi != null) {
            if (roi instanceof ContourRoi) {
                ContourRoi contourRoi = (ContourRoi) roi;
                setMask(contourRoi.getRawMask());
                setHoles(contourRoi.getHoles());
                setOnEdge(contourRoi.isOnEdge());
                setStem(contourRoi.getAxis());
            } else if (roi instanceof SectorRoi) {
                setStem(((SectorRoi) roi).getAxis());
            }
            // ImageJ Roi positions are one-based, so the zero-based position 0 becomes 1.
            roi.setPosition(position + 1);
            isPolyLine = Axis.isPolyLine(roi);
            isEllipse = Axis.isEllipse(roi);
            // Recomputes every measurement from the new outline and, for closed polygons, replaces
            // convexHull as a side effect.
            setBoundaryProperty(roi);

            // Storing null when the Roi matches raw lets getRoi fall back to raw.
            this.roi = !roi.equals(raw) ? roi : null;
            // Cached bounds and polygon refer to the previous outline and are rebuilt on next use.
            bounds = null;
            polygon = null;
        } else {
            isPolyLine = false;
            isEllipse = false;
            this.roi = null;
            bounds = null;
            polygon = null;
            mask = null;
        }
    }

    private void setStem(FloatPolygon stem) {
        this.stem = stem;
    }

    /**
     * Prefers this contour's own axis. Otherwise, if the parent particle reports
     * isParentStemActive and has a non-empty skeleton, it returns the first polygon of the
     * skeleton's first axis. In every other case it returns null.
     */
    public FloatPolygon getStem() {
        if (stem != null) {
            return stem;
        }
        if (parent != null && parent.isParentStemActive() && parent.skeleton != null && !parent.skeleton.isEmpty()) {
            // fall back on the first axis of the parent's skeleton
            Axis first = parent.skeleton.getFirst();
            DoublePolygon p = first != null ? first.get(0) : null;
            return p != null ? p.getFloatPolygon() : null;
        }
        return null;
    }

    /**
     * Associated contour with the parent axis when it's the only skeleton
     *
     * @param value
     */
    public void setParentStemActive(boolean value) {
        useParentStem = value;
    }

    public boolean isParentStemActive() {
        return useParentStem;
    }

    /**
     * Set Rois of holes (inside mask)
     *
     * @param holes Roi array
     */
    public void setHoles(Roi[] holes) {
        this.holes = holes;
    }

    public Roi[] getHoles() {
        return holes;
    }

    public int getHolesCount() {
        return holes != null ? holes.length : 0;
    }

    /**
     * Roi without filtering
     *
     * @return Roi
     */
    public Roi getRawRoi() {
        return raw;
    }

    public void setColor(Color color) {
        if (roi != null) {
            roi.setStrokeColor(color);
        }
        if (raw != null) {
            raw.setStrokeColor(color);
        }
        if (holes != null) {
            for (Roi hole : holes) {
                if (hole != null) {
                    hole.setStrokeColor(color);
                }
            }
        }
    }

    public Color getColor() {
        Roi roi = getRoi();
        return roi != null ? roi.getStrokeColor() : null;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void setSlice(int slice) {
        this.slice = slice;
    }

    public int getSlice() {
        return slice;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public int getFrame() {
        return frame;
    }

    public void setPosition(int slice, int frame) {
        this.slice = slice;
        this.frame = frame;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    /**
     * number is one-based, so a contour at position 2 matches number 3; any negative number
     * matches every contour.
     */
    public boolean isPresent(int number) {
        // a negative number matches any position
        return number < 0 || getPosition() + 1 == number;
    }

    /**
     * Each dimension matches when the query is negative, the stored value is negative, or the two
     * are equal. For example, a contour with slice -1 matches a query for slice 5, and a query
     * with frame -1 matches every frame.
     */
    public boolean isPresent(int channel, int slice, int frame) {
        // negative values on either side match anything
        return (channel < 0 || getChannel() == channel || getChannel() < 0)
                && (slice < 0 || getSlice() == slice || getSlice() < 0)
                && (frame < 0 || getFrame() == frame || getFrame() < 0);
    }

    public double getX() {
        // NaN until a center has been set; point contours always set one in their constructor.
        return center != null ? center.x : Double.NaN;
    }

    public double getY() {
        return center != null ? center.y : Double.NaN;
    }

    /**
     * Applies the calibration's distance scaling to the pixel center coordinate.
     */
    public double getCalibratedX() {
        return center != null ? calibration.getDistance(center.x) : Double.NaN;
    }

    public double getCalibratedY() {
        return center != null ? calibration.getDistance(center.y) : Double.NaN;
    }

    public final void setCenter(double x, double y) {
        setCenter(new FloatPoint(x, y));
    }

    public final void setCenter(FloatPoint p) {
        this.center = p;
    }

    public FloatPoint getCenter() {
        return center;
    }

    public void setCentroid(double x, double y) {
        centroid = new FloatPoint(x, y);
    }

    public void setCentroid(FloatPoint p) {
        centroid = p;
    }

    public FloatPoint getCentroid() {
        return centroid;
    }

    /**
     * Like the other measurement setters, this narrows the value to float, so the double returned
     * by the getter carries float precision.
     */
    public void setArea(double v) {
        area = (float) v;
    }

    public double getArea() {
        return area;
    }

    public void setRawArea(double v) {
        areaPixel = (float) v;
    }

    public double getRawArea() {
        return areaPixel;
    }

    /**
     * Mean width
     *
     * @param v
     */
    public void setWidth(double v) {
        width = (float) v;
    }

    public double getWidth() {
        return width;
    }

    public void setWidthStat(Stat s) {
        this.widthStat = s;
    }

    public Stat getWidthStat() {
        return widthStat;
    }

    /**
     * NaN when no width statistics have been attached.
     */
    public double getWidthVariation() {
        return widthStat != null ? widthStat.variation : Double.NaN;
    }

    public void setLength(double v) {
        length = (float) v;
    }

    public double getLength() {
        return length;
    }

    public void setShortLength(double v) {
        shortLength = (float) v;
    }

    public double getShortLength() {
        return shortLength;
    }

    public void setCircularity(double v) {
        circularity = (float) v;
    }

    public double getCircularity() {
        return circularity;
    }

    public void setRoundness(double v) {
        roundness = (float) v;
    }

    public double getRoundness() {
        return roundness;
    }

    public void setPerimeter(double v) {
        perimeter = (float) v;
    }

    public double getPerimeter() {
        return perimeter;
    }

    public void setMinFeret(double v) {
        minFeret = (float) v;
    }

    public void setMaxFeret(double v) {
        maxFeret = (float) v;
    }

    public double getMaxFeret() {
        return maxFeret;
    }

    public double getMinFeret() {
        return minFeret;
    }

    public void setSolidity(double v) {
        solidity = (float) v;
    }

    public double getSolidity() {
        return solidity;
    }

    public void setOrientation(double v) {
        orientation = (float) v;
    }

    public double getOrientation() {
        return orientation;
    }

    public void setAspectRatio(double v) {
        aspectRatio = (float) v;
    }

    public double getAspectRatio() {
        return aspectRatio;
    }

    public void setCurvature(double v) {
        this.curvature = (float) v;
    }

    public double getCurvature() {
        return curvature;
    }

    public void setAngularity(double v) {
        this.angularity = (float) v;
    }

    public double getAngularity() {
        return angularity;
    }

    public void setSinuosity(double v) {
        this.sinuosity = (float) v;
    }

    public double getSinuosity() {
        return sinuosity;
    }

    public void setAngularityStat(Stat s) {
        this.angularityStat = s;
    }

    public Stat getAngularityStat() {
        return angularityStat;
    }

    public double getAngularityAmplitude() {
        return angularityStat != null ? angularityStat.amplitude : Double.NaN;
    }

    /**
     * Set the Roi radius for point particle
     *
     * @param radius
     */
    public final void setRadius(double radius) {
        this.radius = (float) radius;
    }

    public float getRadius() {
        return radius;
    }

    /**
     * Calibrated area
     *
     * @param pixel size
     * @return area
     */
    public float getArea(float pixel) {
        // Scales the stored area by the square of pixel; for example, area 100 with pixel 0.5
        // gives 25.
        return (float) (area * Math.pow(pixel, 2));
    }

    /**
     * Returns the relative difference in area between two contours
     *
     * @param other Contour
     * @return ratio
     */
    public double getRatioArea(Contour other) {
        // Divides the absolute difference by the smaller of the two areas, so the result is the
        // same whichever contour calls it. For areas 50 and 40 the result is 10 / 40 = 0.25. If
        // the smaller area is 0 the result is infinite, or NaN when both are 0.
        return area > other.area ? (double) Math.abs((other.area - area) / other.area)
                : (double) Math.abs((area - other.area) / area);
    }

    public ImCalibration getCalibration() {
        return calibration;
    }

    public Rectangle getBounds() {
        // Cached until setRoi clears it; the cache is also rebuilt after deserialization because
        // the field is transient.
        bounds = bounds != null ? bounds : getRoi().getBounds();
        return bounds;
    }

    public Rectangle getRawBounds() {
        // Never cleared, which holds because raw is final.
        rawBounds = rawBounds != null ? rawBounds : raw.getBounds();
        return rawBounds;
    }

    // Mask functions /////////////////////////////////////////////////////////
    public void setOnEdge(boolean edge) {
        this.edge = edge;
    }

    public boolean isOnEdge() {
        return edge;
    }

    public final void setMask(Mask mask) {
        this.mask = mask;
    }

    public ImageProcessor getMask() {
        return getMask(1);
    }

    public ImageProcessor getMask(double scale) {
        return getMask(scale, 0);
    }

    public ImageProcessor getMask(double scale, int pad) {
        // The stored mask is used only when it was made at exactly this scale; otherwise a mask is
        // rebuilt from the outline.
        if (mask != null && mask.getScale() == scale) {
            ImageProcessor mask2 = mask.getProcessor();
            if (pad == 0) {
                return mask2;
            } else {
                // The enlarged processor starts blank, so adding the mask at offset (pad, pad)
                // leaves a copy surrounded by a pad-pixel border. For example, a 20x30 mask with
                // pad 2 becomes 24x34.
                ImageProcessor m = mask2.createProcessor(mask2.getWidth() + 2 * pad, mask2.getHeight() + 2 * pad);
                m.copyBits(mask2, pad, pad, Blitter.ADD);
                return m;
            }
        }
        // The fallback rasterizes the current outline and holes; scales below 1 are not rebuilt
        // and yield null.
        return scale >= 1 ? ListOfRoi.getMask(getRoi(), getHoles(), scale, pad) : null;
    }

    public ImageProcessor getRawMask(double scale) {
        return getRawMask(scale, 0);
    }

    public ImageProcessor getRawMask(double scale, int pad) {
        // Always rasterizes the raw outline and ignores the stored mask, whatever the scale.
        return ListOfRoi.getMask(getRawRoi(), getHoles(), scale, pad);
    }

    // Misc functions /////////////////////////////////////////////////////////
    /**
     * Associated contour with the parent particle
     *
     * @param parent
     */
    public void setParent(Particle parent) {
        this.parent = parent;
    }

    public Particle getParent() {
        return parent;
    }

    public boolean isPolyLine() {
        return isPolyLine;
    }

    public boolean isEllipse() {
        return isEllipse;
    }

    public boolean isRoi() {
        return isRoi;
    }

    public int getShapeIndex() {
        return shapeIndex;
    }

    public void setShapeIndex(int shapeIndex) {
        this.shapeIndex = shapeIndex;
    }

    public void setParentMask(ImageProcessor mask) {
        // save parent's mask
        this.maskParent = mask;
    }

    public ImageProcessor getParentMask() {
        return maskParent;
    }

    public boolean isSubPixelResolution() {
        return getRoi().subPixelResolution();
    }

    public DoublePolygon getPolygon() {
        if (polygon == null) {
            // Built lazily from the current outline with holes attached; setRoi nulls it so that
            // it follows outline changes.
            polygon = new DoublePolygon(getRoi());
            if (holes != null) {
                DoublePolygon[] holesPolygon = new DoublePolygon[holes.length];
                for (int i = 0; i < holes.length; i++) {
                    holesPolygon[i] = new DoublePolygon(holes[i]);
                }
                polygon.setHoles(holesPolygon);
            }
        }
        return polygon;
    }

    public Roi getCorrectedRoi(int linearInterpolationStep) {
        return getCorrectedRoi(getRoi(), linearInterpolationStep);
    }

    /**
     * Correct the roi shape by adding supplementary linear points (between
     * existing nodes)
     *
     * @param roi Roi
     * @param linearInterpolationStep maximal distance between consecutive points
     * @return corrected Roi
     */
    public static Roi getCorrectedRoi(Roi roi, int linearInterpolationStep) {
        Roi correctedRoi;
        // Oval Rois are returned unchanged as the same object. Integer and sub-pixel outlines take
        // separate paths so that integer coordinates are rounded only in the first.
        // linearInterpolationStep is used as a divisor, so it must be positive.
        if (roi.getType() == Roi.OVAL) {
            correctedRoi = roi;
        } else if (!roi.subPixelResolution()) {
            Polygon p = roi.getPolygon();
            Polygon np = new Polygon();
            // Appends the first vertex when the ends are more than one pixel apart, so the closing
            // edge is also interpolated.
            if (Geometry.getDist(p.xpoints[0], p.ypoints[0], p.xpoints[p.npoints - 1], p.ypoints[p.npoints - 1]) > 1) {
                p.addPoint(p.xpoints[0], p.ypoints[0]);
            }
            // Each edge i to j (j wraps to 0 after the last vertex) contributes its start point
            // plus evenly spaced intermediate points. An edge of length 10 with step 4 gives
            // d/step = 2.5, so k = 0, 1, 2 places points at 0, 4 and 8 pixels along the edge.
            // Edges no longer than step contribute only their start.
            for (int i = 0; i < p.npoints; i++) {
                int j = i < p.npoints - 1 ? i + 1 : 0;
                double d = Geometry.getDist(p.xpoints[i], p.ypoints[i], p.xpoints[j], p.ypoints[j]);
                if (d > linearInterpolationStep) {
                    for (double k = 0; k < d / linearInterpolationStep; k++) {
                        np.addPoint((int) (double) Math.round(p.xpoints[i] * (1 - k / (d / linearInterpolationStep)) + p.xpoints[j] * (k / (d / linearInterpolationStep))), (int) (double) Math.round(p.ypoints[i] * (1 - k / (d / linearInterpolationStep)) + p.ypoints[j] * (k / (d / linearInterpolationStep))));
                    }
                } else {
                    np.addPoint(p.xpoints[i], p.ypoints[i]);
                }
            }
            // The rebuilt polygon keeps the source's stroke color, name and position.
            correctedRoi = new PolygonRoi(np, Roi.POLYGON);
            correctedRoi.setStrokeColor(roi.getStrokeColor());
            correctedRoi.setName(roi.getName());
            correctedRoi.setPosition(roi.getPosition());
        } else {
            // The sub-pixel path follows the same scheme without rounding and without the closing
            // vertex; the result keeps the source Roi's type.
            DoublePolygon np = new DoublePolygon(roi.getType());
            DoublePolygon p = new DoublePolygon(roi);
            for (int i = 0; i < p.npoints; i++) {
                int j = i < p.npoints - 1 ? i + 1 : 0;
                double d = Geometry.getDist(p.xpoints[i], p.ypoints[i], p.xpoints[j], p.ypoints[j]);
                if (d > linearInterpolationStep) {
                    for (double k = 0; k < d / linearInterpolationStep; k++) {
                        np.addPoint((p.xpoints[i] * (1 - k / (d / linearInterpolationStep)) + p.xpoints[j] * (k / (d / linearInterpolationStep))), (p.ypoints[i] * (1 - k / (d / linearInterpolationStep)) + p.ypoints[j] * (k / (d / linearInterpolationStep))));
                    }
                } else {
                    np.addPoint(p.xpoints[i], p.ypoints[i]);
                }
            }
            correctedRoi = np.getRoi(roi.getName(), roi.getPosition(), roi.getStrokeColor());
        }
        return correctedRoi;
    }

    /**
     * Set the convex hull
     *
     * @param convexHull
     */
    public void setConvexHullRoi(Roi convexHull) {
        this.convexHull = convexHull;
    }

    /**
     * Convex hull, or the Roi itself when none is set
     *
     * @return Roi
     */
    public Roi getConvexHullRoi() {
        return convexHull != null ? convexHull : getRoi();
    }

    /**
     * Compute the Roi's properties and set them in this object
     *
     * @param roi
     */
    public void setBoundaryProperty(Roi roi) {
        // Works on a clone so that measuring cannot alter the caller's Roi. The holes field must
        // already be set, because its area is subtracted here.
        if (roi == null) {
            return;
        }
        roi = (Roi) roi.clone();

        /*
         * get holes area
         */
        double holesArea = 0;
        if (holes != null && holes.length > 0) {
            for (Roi hole : holes) {
                holesArea += DoublePolygon.getArea(hole);
            }
        }

        // Ovals are measured analytically from their bounding box. Raw area is π·w·h/4 minus
        // holes: a 4x4 box gives about 12.57. The calibrated area uses the calibrated half-axes
        // and does not subtract holes.
        if (roi.getType() == Roi.OVAL) {
            Rectangle rect = roi.getBounds();
            if (isRoi) {
                setCenter(Float.NaN, Float.NaN);
            }
            setRawArea(Math.PI * rect.width * rect.height / 4.0 - holesArea);
            double majorAxis = calibration.getDistance(rect.width);
            double minorAxis = calibration.getDistance(rect.height);
            double halfMajor = majorAxis / 2;
            double halfMinor = minorAxis / 2;
            double ellipseArea = Math.PI * halfMajor * halfMinor;
            setArea(Math.PI * halfMajor * halfMinor);
            setCentroid(rect.x + rect.width / 2.0, rect.y + rect.height / 2.0);
            setCircularity(1.0);
            // Width and height may be either axis, so max and min are taken before forming ratios.
            setAspectRatio(Math.max(majorAxis, minorAxis) / Math.min(majorAxis, minorAxis));
            setSolidity(1.0);
            // Approximates the ellipse perimeter as 2π times the root mean square of the
            // half-axes. For a circle of calibrated diameter 4 this gives 2π·2 ≈ 12.57, and
            // roundness 4·12.57/(π·16) = 1.
            setPerimeter(2.0 * Math.PI * Math.sqrt((Math.pow(halfMajor, 2) + Math.pow(halfMinor, 2)) / 2));
            setMaxFeret(Math.max(majorAxis, minorAxis));
            setMinFeret(Math.min(majorAxis, minorAxis));
            setRoundness(4.0 * ellipseArea / (Math.PI * Math.pow(Math.max(majorAxis, minorAxis), 2)));
            setLength(Math.max(majorAxis, minorAxis));
            setWidth(Math.min(majorAxis, minorAxis));
            setOrientation(0);
        } else if (!Axis.isPolyLine(roi)) {
            // Closed outlines are measured as polygons. The centroid doubles as the center for
            // Roi-based contours, and the convex hull is stored in convexHull for
            // getConvexHullRoi.
            DoublePolygon p = new DoublePolygon(roi, Roi.POLYGON);
            FloatPoint centroid = p.getCentroid();
            if (isRoi) {
                setCenter(centroid);
            }
            DoublePolygon cp = p.getConvexHull();
            convexHull = cp.getRoi();

            double area = p.getArea() - holesArea;
            setRawArea(area);
            setCentroid(centroid);

            // getFeretValues returns the maximum diameter at index 0, its angle at index 1 and the
            // minimum diameter at index 2.
            double[] feret = roi.getFeretValues();
            double maxDiameter = calibration.getDistance(feret[0]);
            double minDiameter = calibration.getDistance(feret[2]);
            double perimeter = calibration.getDistance(p.getLength(false));
            double calibratedArea = calibration.getArea(area);
            // Circularity is 4πA/P². For a square with calibrated side 10, A = 100 and P = 40,
            // giving about 0.785. Its max Feret is the diagonal, 14.14, so roundness 4A/(π·F²) is
            // about 0.637.
            setCircularity(4.0 * Math.PI * calibratedArea / Math.pow(perimeter, 2));
            setAspectRatio(maxDiameter / minDiameter);
            // Solidity is the outline's area over its convex hull's area; both are calibrated and
            // holes are subtracted only from the outline.
            setSolidity(calibratedArea / calibration.getArea(cp.getArea()));
            setPerimeter(perimeter);
            setMaxFeret(maxDiameter);
            setMinFeret(minDiameter);
            setOrientation(feret[1]);
            setRoundness(4.0 * calibratedArea / (Math.PI * Math.pow(maxDiameter, 2)));
            setLength(maxDiameter);
            setArea(calibratedArea);
            // Mean width is estimated as area divided by the max Feret length.
            setWidth(calibratedArea / maxDiameter);
        } else {
            DoublePolygon p = new DoublePolygon(roi, Roi.POLYLINE);
            // Open lines use the point halfway along the path as centroid and center, and
            // area-based measures are set to NaN.
            FloatPoint centroid = p.getPointRelative(0.5); // midpoint along the line
            if (isRoi) {
                setCenter(centroid);
            }
            setCentroid(centroid);
            setCircularity(Float.NaN);
            setAspectRatio(Float.NaN);
            setSolidity(Float.NaN);
            setPerimeter(Float.NaN);
            // Max Feret is the straight end-to-end distance, while length below is the full path
            // length, so a curved line has length above max Feret. A single-point line gets 0.
            setMaxFeret(p.npoints > 1
                    ? calibration.getDistance(Geometry.getDist(p.xpoints[0], p.ypoints[0],
                                    p.xpoints[p.npoints - 1], p.ypoints[p.npoints - 1]))
                    : 0.0);
            setMinFeret(Float.NaN);
            setRoundness(Float.NaN);
            setLength(calibration.getDistance(p.getLength()));
            setArea(Float.NaN);
            setRawArea(Float.NaN);
            setWidth(Float.NaN);
            setOrientation(Float.NaN);
        }
    }

    /**
     * Copy the shape properties into the given value object
     *
     * @param s target shape values
     */
    public void setShapeProperty(ShapeValue s) {
        s.setArea(area);
        s.setCircularity(circularity);
        s.setLength(length);
        s.setPerimeter(perimeter);
        s.setRoundness(roundness);
        s.setSolidity(solidity);
        s.setAspectRatio(aspectRatio);
        // Full statistics, when attached, take precedence over the scalar width and angularity.
        if (widthStat != null) {
            s.setWidth(widthStat);
        } else {
            s.setWidth(width);
        }
        s.setFeret(minFeret, maxFeret);
        s.setCurvature(curvature);
        s.setSinuosity(sinuosity);
        s.setOrientation(orientation);
        if (angularityStat != null) {
            s.setAngularity(angularityStat);
        } else {
            s.setAngularity(angularity);
        }
    }

    /**
     * Detaching the image from the current, raw and hole Rois keeps the image reference out of
     * default serialization; this modifies the live Rois.
     */
    private void writeObject(ObjectOutputStream o) throws IOException {
        if (roi != null) {
            roi.setImage(null);
        }
        if (raw != null) {
            raw.setImage(null);
        }
        if (holes != null) {
            for (Roi hole : holes) {
                if (hole != null) {
                    hole.setImage(null);
                }
            }
        }
        o.defaultWriteObject();
    }

    // Transform ROI/////////////////////////////////////////////////
    public void updateRoi(int areaMode) {
        // Always rebuilds from raw, so repeated calls do not compound smoothing; basic mode leaves
        // the current outline as it is rather than resetting it to raw.
        if (raw != null && areaMode != AREA_MODE_BASIC) {
            setRoi(getBoundaryRoi(raw, areaMode));
        }
    }

    public Roi getBoundaryRoi(Roi roi, int areaMode) {
        return getBoundaryRoi(new DoublePolygon(roi), areaMode, roi.getStrokeColor());
    }

    public Roi getBoundaryRoi(DoublePolygon polygon, int areaMode, Color c) {
        DoublePolygon smoothedPolygon;
        switch (areaMode) {
            case AREA_MODE_SMOOTHED:
                // Fixed settings: smoothing factor 2, resolution 0.5, dilation 0.5 and channel
                // multiplier 1, followed by simplification. The new Roi carries this contour's
                // one-based position and the given color.
                smoothedPolygon = getSmoothedPolygon(polygon, 2, .5, .5, 1);
                smoothedPolygon.simplify(5, 1.0);
                return smoothedPolygon.getRoi("", position + 1, c);
            case AREA_MODE_CIRCLE:
                // The circle is fitted without dilation.
                return DoublePolygon.getCircleRoi(polygon.getRoi("", position + 1, c), 0);
            case AREA_MODE_ELLIPSE:
                return fitEllipse(polygon.getRoi("", position + 1, c));
            case AREA_MODE_BASIC:
            default:
                return polygon.getRoi("", position + 1, c);
        }
    }

    public static Roi fitEllipse(Roi roi) {
        Rectangle r = roi.getBounds();
        EllipseFitter ef = new EllipseFitter();
        ImageProcessor ip = roi.getMask();
        // Using the Roi's own mask as the processor's mask restricts the fit to the pixels inside
        // the outline.
        ip.setMask(ip);
        ef.fit(ip, null);
        // Endpoints of the major axis lie half the major length from the center along the fitted
        // angle. The y offset is negated because image y grows downward while the angle counts
        // counterclockwise. For angle 0 and major 10, dx = 5 and dy = 0.
        double dx = ef.major * Math.cos(ef.angle / 180.0 * Math.PI) / 2.0;
        double dy = -ef.major * Math.sin(ef.angle / 180.0 * Math.PI) / 2.0;
        // The fitter reports the center relative to the mask, which starts at the Roi's bounding
        // box, so the box origin is added back.
        double x0 = (double) r.x + ef.xCenter - dx;
        double x1 = (double) r.x + ef.xCenter + dx;
        double y0 = (double) r.y + ef.yCenter - dy;
        double y1 = (double) r.y + ef.yCenter + dy;
        // minor/major is at most 1, which is the ratio EllipseRoi takes for the minor axis
        // relative to the major.
        double aspectRatio = ef.minor / ef.major;
        Roi ellipse = new EllipseRoi(x0, y0, x1, y1, aspectRatio);
        ellipse.setStrokeColor(roi.getStrokeColor());
        if (roi.getStroke() != null) {
            ellipse.setStroke(roi.getStroke());
        }
        return ellipse;
    }

    /**
     * Get the smoothed Roi
     *
     * @param roi
     * @param shape
     * @param channelId Channel index for resolution multiplier factor
     * @param smooth whether to double the boundary resolution
     * @return smoothed Roi
     */
    public static Roi getSmoothedRoi(Roi roi, ShapeFilter shape, int channelId, boolean smooth) {
        // With no ShapeFilter the defaults are mode 0, resolution 1.0, no dilation and no spline
        // fit; smooth doubles the filter's resolution.
        int smoothMode = shape != null ? shape.boundarySmoothMode : 0;
        double boundaryResolution = shape != null ? smooth
                ? shape.boundaryResolution * 2 : shape.boundaryResolution : 1.0;
        double boundaryDilate = shape != null ? shape.boundaryDilate : 0.0;
        boolean fitSpline = shape != null ? shape.isFitSplineActive() : false;

        // A resolution of 0 or less, or a SectorRoi, returns an unchanged clone.
        if (boundaryResolution > 0 && !(roi instanceof SectorRoi)) {
            // fitSpline modifies the passed PolygonRoi in place before it is converted.
            if (fitSpline && roi instanceof PolygonRoi) {
                ((PolygonRoi) roi).fitSpline();
            }

            DoublePolygon p = new DoublePolygon(roi);
            // Polygons with fewer than 50 points always use the basic spline smoothing, even when
            // Butterworth is requested.
            if (p.npoints < 50) {
                // use basic smoothing mode for polygons with few points
                smoothMode = 0;
            }

            // Already spline-fitted polygons skip smoothing; mode values other than 0 and 1 also
            // leave the polygon as read.
            if (!p.isSplineFit()) {
                switch (smoothMode) {
                    case Contour.AREA_MODE_BASIC:
                        p = getSmoothedPolygon(p, shape != null
                                ? shape.boundarySmoothFactor : 0,
                                boundaryResolution, boundaryDilate, channelId);
                        break;
                    case Contour.AREA_MODE_SMOOTHED:
                        p = getButterworthSmoothedPolygon(p, shape != null
                                ? shape.boundarySmoothOrder : 2, shape != null
                                ? shape.boundarySmoothCutoff : .1,
                                boundaryResolution, boundaryDilate, channelId);
                        break;
                    default:
                        break;
                }
            }

            return p.getRoi(roi.getName(), roi.getPosition(), roi.getStrokeColor());
        } else {
            return (Roi) roi.clone();
        }
    }

    /**
     * Get the smoothed polygon
     *
     * @param p polygon
     * @param smoothFactor smoothing factor
     * @param resolution polygon point
     * @param dilate outer dilate value
     * @return smoothed DoublePolygon
     */
    public static DoublePolygon getSmoothedPolygon(DoublePolygon p, int smoothFactor, double resolution, double dilate, int channelId) {
        // Needs more than 3·smoothFactor points; for example, factor 2 requires at least 7. When
        // this condition fails, or resolution is 0 or less, the input is returned as the same
        // object rather than a copy.
        if (resolution > 0 && p.npoints > 3 * smoothFactor) {
            DoublePolygon smoothedP = p.duplicate();
            smoothedP.smoothSubDivision(.5);
            smoothedP.simplify(0, resolution);
            smoothedP.fitSpline(resolution);
            if (smoothFactor > 0) {
                // Smoothing strength scales with the channel index: factor 2 on channel 3 smooths
                // with 6, and channel 0 smooths with 0.
                smoothedP.smooth(smoothFactor * channelId);
            }
            if (dilate != 0) {
                smoothedP.dilate(dilate);
            }
            return smoothedP;
        }
        return p;
    }

    /**
     * Get the smoothed polygon with a Butterworth Algorithm
     *
     * @param p polygon
     * @param smoothOrder filter order
     * @param smoothThreshold cutoff
     * @param resolution polygon point
     * @param dilate outer dilate value
     * @return smoothed DoublePolygon
     */
    public static DoublePolygon getButterworthSmoothedPolygon(DoublePolygon p, int smoothOrder, double smoothThreshold, double resolution, double dilate, int channelId) {
        // Requires more than 10 points and a positive resolution; otherwise the input is returned
        // as the same object.
        if (resolution > 0 && p.npoints > 10) {
            DoublePolygon smoothedP = p.duplicate();
            smoothedP.smoothButterworth(smoothOrder, smoothThreshold);
            smoothedP.fitSpline(resolution);
            if (dilate != 0) {
                smoothedP.dilate(dilate);
            }
            return smoothedP;
        }
        return p;
    }

    public static Roi getCircleRoi(Roi roi, ShapeFilter shape, int channelId) {
        // Dilation comes from shape.boundaryDilate, so shape must be non-null here, unlike in
        // getSmoothedRoi.
        return DoublePolygon.getCircleRoi(roi, shape.boundaryDilate);
    }

    public static Roi getSurroundingCircleRoi(Roi roi, ShapeFilter shape, int channelId) {
        return DoublePolygon.getSurroundingCircleRoi(roi, shape.boundaryDilate);
    }
}
