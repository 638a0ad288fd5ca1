/*
 * Models one detected particle outline on top of Contour, adding the measurements, display and
 * profile sampling built on that outline. Every constructor ends in setBoundary, which resets the
 * per-particle state and calls setMode; setMode reshapes the ROI (as given, smoothed, fitted to a
 * circle or ellipse, or rebuilt from a skeleton) and builds the Skeleton the later steps depend
 * on. Polarity, relative positions, signals, intensity profiles and features all go through that
 * skeleton and fall back to the plain contour or centre when it is null. Named values such as
 * NAME, INTENSITY, SHAPE, LOCATION and IMAGE go into the shared Property map for labels and
 * export. Profile polygons are cached per profile index and are only cleared by resetProfile, not
 * by setMode.
 */
package iu.ducret.MicrobeJ;

import ij.ImagePlus;
import ij.gui.Overlay;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.TextRoi;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;
import ij.process.LUT;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.UUID;

/**
 * Particle state sits next to the geometry inherited from Contour: a rendering mode, a category
 * produced by the shape filters, a Property map, per-channel signals and an optional skeleton.
 */
public class Boundary extends Contour implements Serializable {

    /**
     * setName also writes the name, paired with this id, into the NAME property, so the two fields
     * are read together by getNameLabel.
     */
    protected String id, name; // Id is a random UUID string
    /**
     * Extra ROIs keyed by name and drawn with the accessory colour; the table is created lazily by
     * the first add or set call.
     */
    protected Hashtable<String, Roi> accessoryRoi;
    /**
     * Key/value store behind labels, exports and the set/get helpers; created fresh in
     * setBoundary, so it is null before that runs.
     */
    protected Property properties;
    protected Parameter parameters;
    /**
     * Stored as floats and reset to NaN in setBoundary, so a NaN intensity or zscore means nothing
     * has been measured yet.
     */
    protected float intensity, intensityAxis, zscore;
    /**
     * One slot per image channel, indexed by channel number; slots may stay null for channels
     * without a processor.
     */
    protected Signal[] signal;
    protected StringValue image;
    protected ShapeValue shape;
    /**
     * category holds one of the CATEGORY_ constants, morphology holds the index of the shape
     * filter that accepted the particle, and status holds one of the roi shape constants such as
     * WRONG.
     */
    protected int category, morphology, status;
    /**
     * Set by setBoundary when the incoming mode carries the MODE_COARSE offset, and passed to
     * every getSmoothedRoi call.
     */
    private boolean coarse;
    protected boolean segmentationActive;
    /**
     * Only set through setSkeletonCount; building a skeleton in this class does not update it.
     */
    protected int nbSkeleton; // number of skeletons
    /**
     * Values follow the ORIENTATION_ constants; the isPolarity checks compare against them
     * numerically, so their order matters.
     */
    protected int orientationStatus;

    // Various roi shapes status
    public static final int WRONG = 3, POLYLINE = 2, POINT = 1, UNDEFINED = 0;

    // Category of the particle
    public static final int CATEGORY_UNDEFINED = -1;
    public static final int CATEGORY_REFUSED = 0;
    public static final int CATEGORY_ACCEPTED = 1;
    public static final int CATEGORY_SEGMENT = 2;
    public static final int CATEGORY_SEGMENT_FEATURE = 3;

    /**
     * The order is relied on: above 0 counts as determined, 2 and above as defined, and 3 only as
     * manual.
     */
    public static final int ORIENTATION_UNDETERMINED = 0, ORIENTATION_UNDEFINED = 1, ORIENTATION_DEFINED = 2,  ORIENTATION_MANUALLY_DEFINED = 3;

    // Boundary detection mode
    public static final int MODE_RAW = -1, MODE_BASIC = 0, MODE_SMOOTHED = 1, MODE_MEDIAN_AXIS = 2, MODE_INTERPOLATED = 3, MODE_FILAMENT = 10, MODE_COARSE = 100;

    /**
     * Indexed by the mode values from MODE_BASIC (0) to MODE_INTERPOLATED (3).
     */
    public static final String[] MODE_NAME = {"Basic", "Smoothed", "Medial Axis", "Fit Shape"};
    /**
     * Indexed by the INTERPOLATION_MODE_ constants, so entry 1 is the rod-shaped name and entry 5
     * the maximum circle name.
     */
    public static final String[] INTERPOLATION_NAME = {"", "Rod-Shaped", "Crescent-Shaped", "Circle", "Ellipse", "Circle max"};

    /**
     * Selected through shapeFilter.interpolationMode when the mode is MODE_INTERPOLATED; any value
     * not listed here falls to the rebuild-from-skeleton branch of setMode.
     */
    public static final int INTERPOLATION_MODE_RODSHAPED = 1, INTERPOLATION_MODE_CRESCENTSHAPED = 2, INTERPOLATION_MODE_CIRCLE = 3, INTERPOLATION_MODE_ELLIPSE = 4, INTERPOLATION_MODE_CIRCLE_MAX = 5;
    /**
     * interpolationMode is only copied from the shape filter in the MODE_INTERPOLATED branch of
     * setMode, so it keeps its old value after a switch to another mode.
     */
    protected int mode = MODE_RAW, interpolationMode = 0;

    /**
     * Profile cache: the first index is a profile constant and the second lists the polygons for
     * that profile; it is transient, so after deserialisation it is null and gets rebuilt on
     * demand.
     */
    private transient DoublePolygon[][] profile;
    /**
     * Null until one of the setSkeleton methods runs; every skeleton-based query here checks for
     * null and falls back.
     */
    protected Skeleton skeleton;

    public static final int RESOLUTION_SKELETON = 4;
    /**
     * Values 0 to 10 are also the slot numbers of the profile cache, which is why the cache is
     * sized CONVEX_MAINAXIS_PROFILE + 1.
     */
    public static final int HORIZONTAL_PROFILE = 0, VERTICAL_PROFILE = 1, LONGITUDINAL_PROFILE = 2, TRANSVERSAL_PROFILE = 3, BOUNDARY_PROFILE = 4, MAINAXIS_PROFILE = 5, CONCENTRIC_PROFILE = 6, SIDE1_PROFILE = 7, SIDE2_PROFILE = 8, SEPTA_PROFILE = 9, CONVEX_MAINAXIS_PROFILE = 10;
    /**
     * Display names, paired position by position with PROFILE_INDEX; for example "Medial" maps to
     * LONGITUDINAL_PROFILE (2) and "Straight" maps to MAINAXIS_PROFILE (5).
     */
    public static final String[] PROFILE_NAME = {"Medial", "Transverse", "Straight", "Contour", "Side 1", "Side 2", "Horizontal", "Vertical", "ConvexMedial"};
    /**
     * Lets a name chosen from PROFILE_NAME be turned into a cache index; it has the same length
     * (9) as PROFILE_NAME and must stay aligned with it.
     */
    public static final int[] PROFILE_INDEX = {LONGITUDINAL_PROFILE, TRANSVERSAL_PROFILE, MAINAXIS_PROFILE, BOUNDARY_PROFILE, SIDE1_PROFILE, SIDE2_PROFILE, HORIZONTAL_PROFILE, VERTICAL_PROFILE, CONVEX_MAINAXIS_PROFILE};

    /**
     * Builds a point-like boundary at (x, y); the mode is MODE_RAW, so setMode keeps the contour
     * Contour created as it is.
     */
    public Boundary(String name, double x, double y, int position, ImCalibration calibration, Parameter parameter) {
        super(x, y, position, calibration);
        setBoundary(MODE_RAW, name, parameter);
    }

    /**
     * ROI positions are 1-based while this class stores them 0-based, hence the minus one; a null
     * ROI gets position 0.
     */
    public Boundary(Roi roi) {
        this(roi, roi != null ? roi.getPosition() - 1 : 0, null);
    }

    public Boundary(Roi roi, int position, Parameter parameter) {
        this("", roi, position, parameter);
    }

    public Boundary(String name, Roi roi, int position, Parameter parameter) {
        this(name, roi, position, null, parameter);
    }

    public Boundary(String name, Roi roi, int position, ImCalibration calibration, Parameter parameter) {
        this(MODE_RAW, name, roi, position, calibration, parameter);
    }

    /**
     * The constructor every ROI-based overload reaches; Contour gets the outline first so that
     * setMode has a ROI to reshape.
     */
    public Boundary(int mode, String name, Roi roi, int position, ImCalibration calibration, Parameter parameter) {
        super(roi, position, calibration);
        setBoundary(mode, name, parameter);
    }

    public Boundary(String name, Contour contour) {
        this(MODE_RAW, name, contour, null);
    }

    public Boundary(String name, Contour contour, Parameter parameter) {
        this(MODE_RAW, name, contour, parameter);
    }

    /**
     * Copies the geometry from an existing Contour and then applies the given mode to it.
     */
    public Boundary(int mode, String name, Contour contour, Parameter parameter) {
        super(contour);
        setBoundary(mode, name, parameter);
    }

    /**
     * Runs at the end of each constructor. properties must be created first, because setName and
     * the setMode chain write into it.
     */
    public final void setBoundary(int mode, String name, Parameter parameter) {
        properties = new Property();
        setId();
        setName(name);
        setParameters(parameter);

        morphology = 0;
        category = CATEGORY_UNDEFINED;
        status = UNDEFINED;
        signal = null;
        nbSkeleton = 0;

        // A mode above MODE_COARSE carries a coarse flag: for example 101 becomes MODE_SMOOTHED
        // (1) with coarse set. A mode of exactly 100 is not reduced and reaches setMode unchanged.
        if (mode > MODE_COARSE) { // strip the coarse offset from the mode
            mode -= MODE_COARSE;
            coarse = true;
        } else {
            coarse = false; // Default mode is not coarse
        }
        // Uses the field parameters rather than the argument, so a null argument has already been
        // replaced by a default Parameter.
        setMode(mode, parameters);
        // Passes the inherited position back through setPosition so that any derived position
        // state is refreshed after setMode.
        setPosition(position);
        intensity = Float.NaN;
        zscore = Float.NaN;
    }

    /**
     * Moving to a higher mode reprocesses the current ROI (for example SMOOTHED to MEDIAN_AXIS
     * builds a skeleton). Moving to an equal or lower mode only relabels the field and leaves the
     * contour and skeleton untouched.
     */
    public final void setMode(int mode) {
        if (mode > this.mode) {
            setMode(mode, parameters);
        } else {
            this.mode = mode;
        }
    }

    public final void setMode(int mode, Parameter parameter) {
        setMode(mode, getRoi(), parameter);
    }

    /**
     * Colours come first so that accessory ROIs already present take the display colours. Then the
     * ROI is replaced according to the mode, and the accessory ROIs are refreshed at the end. The
     * profile cache is not cleared here.
     */
    public final void setMode(int mode, Roi roi, Parameter parameter) {
        this.mode = mode;
        setColor(parameter);
        // Smoothing works at the threshold scale of the detection parameters; without parameters
        // it uses a scale of 1.
        int scale = parameter != null ? parameter.threshold.scale : 1;

        ShapeFilter shapeFilter = getShapeFilter();
        // Only MEDIAN_AXIS, INTERPOLATED and FILAMENT build a skeleton; RAW, BASIC and SMOOTHED
        // keep any skeleton built earlier.
        switch (this.mode) {
            case MODE_RAW:
            case MODE_BASIC:
                // No modification on contour used.
                setRoi(roi);
                break;
            case MODE_SMOOTHED:
                // Fitted on smoothed contour
                setRoi(getSmoothedRoi(roi, shapeFilter, scale, coarse));
                break;
            case MODE_MEDIAN_AXIS:
                // Fitted based on Medial axis
                setRoi(getSmoothedRoi(roi, shapeFilter, scale, coarse));
                setSkeleton();
                break;
            case MODE_INTERPOLATED:
                // Fitted shape depending on the interpolation mode
                interpolationMode = shapeFilter.interpolationMode;

                // Each branch returns early after calling setAccessoryRoi itself, so the call
                // after the outer switch is not reached for interpolated shapes.
                switch (interpolationMode) {
                    case INTERPOLATION_MODE_ELLIPSE:
                        setRoi(fitEllipse(roi));
                        setSkeleton();
                        setAccessoryRoi();
                        return;
                    case INTERPOLATION_MODE_CIRCLE:
                        setRoi(getCircleRoi(roi, shapeFilter, scale));
                        setSkeleton();
                        setAccessoryRoi();
                        return;
                    case INTERPOLATION_MODE_CIRCLE_MAX:
                        setRoi(getSurroundingCircleRoi(roi, shapeFilter, scale));
                        setSkeleton();
                        setAccessoryRoi();
                        return;
                    default: // contour rebuilt from the skeleton
                        setRoi(getSmoothedRoi(roi, shapeFilter, scale, coarse));
                        setSkeleton();
                        // The skeleton was built on the smoothed outline, and its own boundary
                        // then replaces that outline, so for rod and crescent shapes the final
                        // contour comes from the skeleton.
                        setRoi(skeleton.getBoundary());
                        setAccessoryRoi();
                        return;
                }
            case MODE_FILAMENT:
                // The smoothing choice here reads the shape filter from the Parameter argument,
                // while the smoothing itself uses shapeFilter from the current shape index.
                ShapeFilter pShapeFilter = parameter != null ? parameter.getShape() : null;
                Roi tempRoi = (pShapeFilter != null && pShapeFilter.mode >= 1
                        ? getSmoothedRoi(roi, shapeFilter, scale, coarse) : roi);
                setRoi(tempRoi);
                // The contour is replaced by the skeleton's boundary only when the skeleton
                // reports that it changed it; otherwise the smoothed or raw ROI stays.
                if (setSkeleton()) {
                    setRoi(skeleton.getBoundary());
                }
                break;
            default:
                break;
        }
        // Reached for RAW, BASIC, SMOOTHED, MEDIAN_AXIS, FILAMENT and unknown modes; the
        // interpolated branches have already returned.
        setAccessoryRoi();
    }

    public boolean isPolarityDetermined() {
        return orientationStatus > 0;
    }

    public boolean isPolarityDefined() {
        return orientationStatus >= 2;
    }

    public boolean isPolarityManuallyDefined() {
        return orientationStatus == 3;
    }

    public void setPolarityStatus(int status) {
        orientationStatus = status;
    }

    public int getPolarityStatus() {
        return orientationStatus;
    }

    public boolean isCoarse() {
        return coarse;
    }

    public boolean isAccepted() {
        return category == CATEGORY_ACCEPTED;
    }

    /**
     * Classifies the particle against all shape filters of its parameters, as the array overload
     * below does.
     */
    public void setCategory() {
        setCategory(getShapeFilters());
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setCategory(Parameter parameter) {
        if (parameter != null) {
            setCategory(parameter.getShapes());
        }
    }

    /**
     * Walks the filters in order and stops at the first active one that accepts the particle. If
     * none accepts, category keeps the result of the last active filter tried. If no filter is
     * active, category is left unchanged.
     */
    public void setCategory(ShapeFilter[] shapeFilters) {
        for (int i = 0; i < shapeFilters.length; i++) {
            if (shapeFilters[i] != null && shapeFilters[i].isActive()) {
                if (setCategory(i, shapeFilters)) {// return true if it belongs to a category
                    return;
                }
            }
        }
    }

    /**
     * Overwrites category even when the result is a rejection, which is why the array walk leaves
     * the last result behind.
     */
    public boolean setCategory(int i, ShapeFilter[] shapeFilters) {
        category = getCategory(shapeFilters[i]);
        if (category == CATEGORY_ACCEPTED) {
            setMorphology(i);
            return true;
        }
        return false;
    }

    public int getCategory() {
        return category;
    }

    /**
     * Classification runs only when the filter's modeDetection is at least 1; a null filter or
     * detection mode 0 accepts the particle as it is.
     */
    public int getCategory(ShapeFilter shapeFilter) {
        if (shapeFilter != null && shapeFilter.modeDetection >= 1) {
            // && binds tighter than ||, so attributesMax accepts regardless of area and
            // circularity; otherwise both must fall inside their ranges.
            if (shapeFilter.attributesMax || shapeFilter.area.contains(area) && shapeFilter.circularity.contains(circularity)) {
                return CATEGORY_ACCEPTED;
            } else {
                // A rejected particle with at least twice the filter's minimum area becomes a
                // segmentation candidate. With area.min = 50, an area of 120 gives
                // CATEGORY_SEGMENT and an area of 80 gives CATEGORY_REFUSED.
                return (area >= (shapeFilter.area.min * 2) ? CATEGORY_SEGMENT : CATEGORY_REFUSED);
            }
        } else {
            return CATEGORY_ACCEPTED;
        }
    }

    /**
     * morphology keeps the 0-based filter index, while the shape value stores it 1-based: filter 0
     * appears as morphology 1 in SHAPE.
     */
    public void setMorphology(int morphology) {
        this.morphology = morphology;
        getShapeValue().setMorphology(morphology + 1);
    }

    public int getMorphology() {
        return morphology;
    }

    /**
     * Empty at this level; setMode calls it after each contour change as the point where accessory
     * ROIs would be rebuilt.
     */
    public void setAccessoryRoi() {
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isWrong() {
        return status == WRONG;
    }

    public boolean isStatus(int status) {
        return this.status == status;
    }

    public int getMode() {
        return mode;
    }

    public boolean isInterpolated() {
        return mode == MODE_INTERPOLATED;
    }

    /**
     * True only when the boundary is interpolated and the last interpolation style copied from the
     * shape filter matches the argument.
     */
    public boolean isInterpolated(int mode) {
        return this.mode == MODE_INTERPOLATED && interpolationMode == mode;
    }

    public Display getDisplayFilter() {
        return getShapeFilter().display;
    }

    /**
     * Falls back to a default ShapeFilter, so callers such as getDisplayFilter receive a filter
     * object even when no parameters are set.
     */
    public ShapeFilter getShapeFilter() {
        return parameters != null ? parameters.getShape(getShapeIndex()) : new ShapeFilter();
    }

    public ShapeFilter[] getShapeFilters() {
        return parameters != null ? parameters.getShapes() : new ShapeFilter[0];
    }

    /**
     * An out-of-range index gives a new default filter rather than an exception.
     */
    public ShapeFilter getShapeFilters(int i) {
        ShapeFilter[] shapes = getShapeFilters();
        return (i >= 0 && i < shapes.length ? shapes[i] : new ShapeFilter());
    }

    public Parameter getParameters() {
        return parameters;
    }

    @Override
    public void setColor(Color color) {
        setColor(color, color);
    }

    /**
     * The contour takes the boundary colour and every accessory ROI present at that moment takes
     * acColor; ROIs added later keep whatever colour they were given.
     */
    public void setColor(Color color, Color acColor) {
        super.setColor(color);
        for (Roi roi : getAccessoryRoi()) {
            roi.setStrokeColor(acColor);
        }
    }

    /**
     * Looks up the filter for this particle's shape index and applies both of its display colours;
     * a null parameter or a missing filter leaves the colours as they are.
     */
    public void setColor(Parameter parameter) {
        if (parameter != null) {
            ShapeFilter shapeFilter = parameter.getShape(getShapeIndex());
            if (shapeFilter != null) {
                setColor(shapeFilter.display);
            }
        }
    }

    public void setColor(Display display) {
        if (display != null) {
            setColor(display.boundary.color, display.accessory.color);
        }
    }

    public void setSkeletonCount(int nbSkeleton) {
        this.nbSkeleton = nbSkeleton;
    }

    public int getSkeletonCount() {
        return nbSkeleton;
    }

    public void setSegmentationActive(boolean segmentActive) {
        this.segmentationActive = segmentActive;
    }

    public boolean isSegmentationActive() {
        return segmentationActive;
    }

    /**
     * Each setter narrows the value to float and mirrors it into properties, so the field and the
     * exported property hold the same number.
     */
    public final void setIntensity(double intensity) {
        this.intensity = (float) intensity;
        properties.set("INTENSITY", this.intensity);
    }

    public final void setAxisIntensity(double intensity) {
        this.intensityAxis = (float) intensity;
        properties.set("AXIS_INTENSITY", this.intensityAxis);
    }

    public final void setZscore(double zscore) {
        this.zscore = (float) zscore;
        properties.set("ZSCORE", this.zscore);
    }

    public int getPoleCount() {
        return skeleton != null ? skeleton.getPoleCount() : 0;
    }

    public int getJunctionCount() {
        return skeleton != null ? skeleton.getJunctionCount() : 0;
    }

    public final void setIntensity(ImageProcessor ip) {
        setIntensity(ip, null);
    }

    /**
     * Intensity is measured on the raw ROI, before smoothing or fitting changed the outline. A
     * null processor or raw ROI leaves the earlier intensity and z-score untouched.
     */
    public final void setIntensity(ImageProcessor ip, ImageStatistics stats) {
        Roi roi = getRawRoi(); // Retrieve the raw data region to compute the statistics
        if (ip != null && roi != null) {
            double intensity = ImStatistics.getIntensity(ip, roi);
            setIntensity(intensity);
            if (stats != null) {
                // The z-score is the distance from the image mean in standard deviations:
                // intensity 150, mean 100 and stdDev 25 give 2.0. The absolute value drops the
                // sign, so darker and brighter particles score alike. Float division means a
                // stdDev of 0 gives an infinite or NaN score rather than an exception.
                setZscore(Math.abs(intensity - stats.mean) / stats.stdDev);
            } else {
                setZscore(Double.NaN);
            }
        }
    }

    public final void setAxisIntensity(ImageProcessor ip, ImageStatistics stats) {
        setAxisIntensity(Double.NaN);
    }

    public double getIntensity() {
        return intensity;
    }

    public double getZscore() {
        return zscore;
    }

    public IntensityValue getIntensityValue() {
        boolean signalRegion = getShapeFilter().signalRegion;
        return getIntensityValue(signalRegion);
    }

    /**
     * The skeleton's intensity values are added only when a skeleton exists and the signal region
     * option is on; otherwise only the mean intensity and the channel signals are passed on.
     */
    public IntensityValue getIntensityValue(boolean signalRegion) {
        return skeleton != null && signalRegion ? new IntensityValue(intensity, signal, skeleton.getIntensityValues()) : new IntensityValue(intensity, signal);
    }

    /**
     * Created on first access with morphology 1 and registered once as the SHAPE property; later
     * calls return the same object, so changes made through it show up in properties.
     */
    public ShapeValue getShapeValue() {
        if (shape == null) {
            shape = new ShapeValue(1);
            properties.set("SHAPE", shape);
        }
        return shape;
    }

    /**
     * Prefers center over centroid and converts pixel coordinates to calibrated units before
     * storing LOCATION; if both are null the old LOCATION stays.
     */
    public void updateLocation() {
        if (center != null) {
            properties.set("LOCATION", new CoordinateValue(calibration.getX(center.x), calibration.getY(center.y)));
        } else if (centroid != null) {
            properties.set("LOCATION", new CoordinateValue(calibration.getX(centroid.x), calibration.getY(centroid.y)));
        }
    }

    /**
     * Converts the 0-based position, slice, frame and channel to the 1-based numbers shown to
     * users.
     */
    public IntegerValue getPositionValue() {
        ImPositionValue positionValue = new ImPositionValue(position + 1);
        positionValue.setSlice(slice + 1);
        positionValue.setFrame(frame + 1);
        positionValue.setChannel(channel + 1);
        return positionValue;
    }

    /**
     * The ROI gets the 1-based position and the boundary display colour of the current shape
     * filter.
     */
    public Roi getBoundaryRoi(DoublePolygon polygon) {
        return polygon != null ? polygon.getRoi("", position + 1, getDisplayFilter().boundary.color) : null;
    }

    public Roi getBoundaryRoi(DoublePolygon polygon, int minPolygonSize) {
        return getBoundaryRoi(polygon, minPolygonSize, getDisplayFilter().boundary.color);
    }

    /**
     * Reapplies the current mode to a new ROI, so an edited outline gets the same smoothing or
     * fitting as before; a null ROI is ignored.
     */
    public void updateRoi(Roi roi) {
        updateRoi(roi, mode);
    }

    public void updateRoi(Roi roi, int mode) {
        if (roi != null) {
            setMode(mode, roi, parameters);
        }
    }

    public Skeleton getSkeleton() {
        return skeleton;
    }

    /**
     * Each variant builds a new Skeleton from this boundary and returns whether the skeleton
     * changed the outline; setMode uses that result in filament mode.
     */
    public final boolean setSkeleton() {
        skeleton = new Skeleton();
        skeleton.set(this);
        return skeleton.isBoundaryChanged();
    }

    public final boolean setSkeleton(Axis[] axis) {
        skeleton = new Skeleton();
        skeleton.set(this, axis);
        return skeleton.isBoundaryChanged();
    }

    public final boolean setSkeleton(Axis axis) {
        skeleton = new Skeleton();
        skeleton.set(this, axis);
        return skeleton.isBoundaryChanged();
    }

    // Functions for accessory roi
    public void addAccessoryRoi(String name, Roi roi) {
        // Null ROIs are skipped; an existing entry with the same name is overwritten.
        if (roi != null) {
            accessoryRoi = accessoryRoi != null ? accessoryRoi : new Hashtable<String, Roi>();
            accessoryRoi.put(name, roi);
        }
    }

    /**
     * Unlike addAccessoryRoi, a null ROI removes the named entry and leaves the name absent.
     */
    public void setAccessoryRoi(String name, Roi roi) {
        accessoryRoi = accessoryRoi != null ? accessoryRoi : new Hashtable<String, Roi>();
        if (accessoryRoi.containsKey(name)) {
            accessoryRoi.remove(name);
        }
        if (roi != null) {
            accessoryRoi.put(name, roi);
        }
    }

    /**
     * Returns a new list of the non-null accessory ROIs in hashtable order, so callers can change
     * the list but the ROIs are shared objects.
     */
    public ArrayList<Roi> getAccessoryRoi() {
        ArrayList<Roi> roiList = new ArrayList<Roi>();
        if (accessoryRoi != null) {
            for (String key : accessoryRoi.keySet()) {
                Roi roi = accessoryRoi.get(key);
                if (roi != null) {
                    roiList.add(roi);
                }
            }
        }
        return roiList;
    }

    public Roi getAccessoryRoi(String key) {
        return accessoryRoi != null ? accessoryRoi.get(key) : null;
    }

    /**
     * Builds an oval polygon centred on (xc, yc) with the given width and height.
     */
    public static Roi getOvalRoi(double xc, double yc, double width, double height) {
        return new DoublePolygon(DoublePolygon.getOvalPolygon(xc, yc, width, height)).getRoi();
    }

    public static Roi getHexagonRoi(double xc, double yc, double diameter, int nPoints) {
        DoublePolygon polygon = new DoublePolygon(POLYLINE);
        for (int i = 0; i < nPoints; i++) {
            // Vertices are spaced 2π/nPoints apart around the centre at a distance equal to the
            // diameter argument; with nPoints = 6 they sit every 60 degrees.
            polygon.addPoint(xc + diameter * Math.cos(i * 2 * Math.PI / nPoints), yc + diameter * Math.sin(i * 2 * Math.PI / nPoints));
        }
        PolygonRoi roi = (PolygonRoi) polygon.getRoi();
        // Spline fitting is removed so the vertices are joined by straight edges.
        roi.removeSplineFit();
        return roi;
    }

    /**
     * One polyline draws both bars: it goes from left to right across the centre, returns to the
     * centre, then runs from top to bottom.
     */
    public static Roi getCrossRoi(double xc, double yc, double diameter) {
        DoublePolygon polygon = new DoublePolygon(3 * POLYLINE);
        polygon.addPoint(xc - diameter / 2, yc);
        polygon.addPoint(xc + diameter / 2, yc);
        polygon.addPoint(xc, yc);
        polygon.addPoint(xc, yc - diameter / 2);
        polygon.addPoint(xc, yc + diameter / 2);
        return polygon.getRoi();
    }

    /**
     * The Feret polygon is given the source ROI's position and stroke colour, so it overlays in
     * the same place and colour.
     */
    public static Roi getFeretRoi(Roi roi) {
        return new DoublePolygon(roi).getFeretPolygon().getRoi("", roi.getPosition(), roi.getStrokeColor());
    }

    public static double getArea(Roi roi) {
        return new DoublePolygon(roi).getArea();
    }

    public static FloatPoint getCentroid(Roi roi) {
        return new DoublePolygon(roi).getCentroid();
    }

    public void setToOverlay(Overlay ovlay) {
        setToOverlay(ovlay, true);
    }

    public void setToOverlay(Overlay ovlay, boolean display) {
        setToOverlay(ovlay, display, false);
    }

    public void setToOverlay(Overlay ovlay, boolean display, boolean invertColor) {
        ListOfRoi.copyOverlay(ovlay, getOverlayBoundary(display, invertColor));
    }

    public Overlay getOverlay() {
        return getOverlayBoundary(true, false);
    }

    /**
     * Builds a new overlay each call from the contour, holes, accessory ROIs, convex hull,
     * concentric axes and, from median-axis mode up, the skeleton drawing. The displayed ROIs are
     * clones added by addToOverlay.
     */
    public Overlay getOverlayBoundary(boolean display, boolean invertColor) {
        Overlay ovlay = new Overlay();
        Display displayFilter = getDisplayFilter();
        if (!displayFilter.side2.active || !displayFilter.side2.active) {
            getRoi();
            // The smoothedBorder flag is true from MODE_SMOOTHED upward and is passed through for
            // both the outline and each hole.
            addToOverlay(getName(), getRoi(), ovlay, displayFilter.boundary.active, display, invertColor, displayFilter.boundary.thickness, displayFilter.rejected.color, getMode() >= Boundary.MODE_SMOOTHED);
            if (holes != null) {
                for (Roi hole : holes) {
                    if (hole != null) {
                        addToOverlay(getName(), hole, ovlay, displayFilter.boundary.active, display, invertColor, displayFilter.boundary.thickness, displayFilter.rejected.color, getMode() >= Boundary.MODE_SMOOTHED);
                    }
                }
            }
        }
        // Accessory ROIs use the accessory visibility and thickness, not the boundary ones.
        for (Roi roi : getAccessoryRoi()) {
            addToOverlay(roi, ovlay, displayFilter.accessory.active, display, invertColor, displayFilter.accessory.thickness, displayFilter.rejected.color);
        }
        if (displayFilter.convexHull.active && convexHull != null) {
            convexHull.setStrokeColor(displayFilter.convexHull.color);
            addToOverlay(convexHull, ovlay, true, display, invertColor, 0, displayFilter.rejected.color);
        }
        if (displayFilter.concentricAxis.active) {
            for (Roi roi : getProfileRois(CONCENTRIC_PROFILE)) {
                roi.setStrokeColor(displayFilter.concentricAxis.color);
                addToOverlay(roi, ovlay, true, display, invertColor, 0, displayFilter.rejected.color);
            }
        }
        // Only modes from MODE_MEDIAN_AXIS upward draw the skeleton, even if a skeleton was built
        // earlier in another mode.
        if (mode >= MODE_MEDIAN_AXIS && skeleton != null) {
            skeleton.setToOverlay(ovlay, displayFilter, display);
        }
        return ovlay;
    }

    public static void addToOverlay(Roi roi, Overlay ovlay, boolean visible, boolean activeDisplay, boolean invertColor, double outlineWidth, Color color) {
        addToOverlay("", roi, ovlay, visible, activeDisplay, invertColor, outlineWidth, color, false);
    }

    /**
     * A ROI is drawn when it is visible, or always when the display is inactive. In that case
     * every ROI takes the rejected colour, which is how rejected particles appear. The clone keeps
     * the stored ROI's width, name and colour unchanged.
     */
    public static void addToOverlay(String name, Roi roi, Overlay ovlay, boolean visible, boolean activeDisplay, boolean invertColor, double outlineWidth, Color color, boolean smoothedBorder) {
        if (roi != null && (visible || !activeDisplay)) {
            Roi rod = (Roi) roi.clone();
            rod.setStrokeWidth(outlineWidth);
            rod.setName(name);
            if (!activeDisplay) {
                rod.setStrokeColor(color);
            } else if (invertColor) {
                Color c = rod.getStrokeColor();
                // Each RGB component is mirrored: a stroke of (200, 50, 0) becomes (55, 205, 255);
                // alpha is dropped.
                rod.setStrokeColor(new Color(255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue()));
            }
            ovlay.add(rod);
        }
    }

    /**
     * Aligns this skeleton's poles with the reference boundary's skeleton; false when either
     * skeleton or the reference is missing.
     */
    public boolean setPolarity(Boundary reference) {
        return skeleton != null && reference != null ? skeleton.setPolarity(reference.getSkeleton()) : false;
    }

    /**
     * Orientation runs only when the shape filter enables it, using the filter's lateral and
     * longitudinal settings, and the skeleton's result becomes the polarity status.
     */
    public void setPolarity() {
        ShapeFilter shapeFilter = getShapeFilter();
        if (shapeFilter.isOrientationActive()) {
            setPolarity(shapeFilter.orientationLateral, shapeFilter.orientationLongitudinal);
        }
    }

    public void setPolarity(String leftPixelValue, String rightPixelValue) {
        if (skeleton != null) {
            setPolarityStatus(skeleton.setPolarity(leftPixelValue, rightPixelValue));
        }
    }

    /**
     * A manual flip marks the polarity as ORIENTATION_MANUALLY_DEFINED; without a skeleton nothing
     * changes, the status included.
     */
    public void flipPoles() {
        if (skeleton != null) {
            skeleton.flipPoles();
            setPolarityStatus(ORIENTATION_MANUALLY_DEFINED);
        }
    }

    public void flipSides() {
        if (skeleton != null) {
            skeleton.flipSides();
            setPolarityStatus(ORIENTATION_MANUALLY_DEFINED);
        }
    }

    /**
     * The only way to clear the profile cache; call it after the contour or skeleton changes, or
     * stale profiles are returned.
     */
    public void resetProfile() {
        profile = null;
    }

    public DoublePolygon getProfile(int mode) {
        DoublePolygon[] profiles = getProfiles(mode);
        return profiles != null && profiles.length > 0 ? profiles[0] : null;
    }

    /**
     * Profiles are computed once per index and cached until resetProfile. The cache has one slot
     * per profile index, up to CONVEX_MAINAXIS_PROFILE (10).
     */
    public DoublePolygon[] getProfiles(int index) {
        // The cache is created lazily with one slot per profile constant (11 slots); indices
        // outside 0 to 10 return null.
        profile = profile != null ? profile : new DoublePolygon[CONVEX_MAINAXIS_PROFILE + 1][];
        if (index >= 0 && index < profile.length) {
            // A slot is computed when it is null or empty. Profiles that find no axis leave their
            // slot null, so they are attempted again on the next call.
            if (profile[index] == null || profile[index].length == 0 || profile[index].length > 0 && profile[index] == null) {
                // Only the first axis of the skeleton feeds the axis-based profiles.
                Axis axis = skeleton != null ? skeleton.getFirst() : null;
                switch (index) {
                    // The horizontal and vertical cases draw a line through the centre. Example:
                    // bounds.x = 10, width = 30 and centre x = 20 give max(10, 20) * 2 = 40, a
                    // line from x 0 to 40. Boxes no more than 20 wide get a fixed length of 20.
                    case HORIZONTAL_PROFILE:
                        Rectangle bounds = getBounds();
                        double width = (bounds.width > 20 ? Math.max(getX() - bounds.x, bounds.x + bounds.width - getX()) * 2 : 20);
                        DoublePolygon horizontalProfile = new DoublePolygon(POLYLINE * 3);
                        horizontalProfile.addPoint(getX() - width / 2, getY());
                        horizontalProfile.addPoint(getX() + width / 2, getY());
                        setProfile(index, horizontalProfile);
                        break;
                    case VERTICAL_PROFILE:
                        bounds = getBounds();
                        double height = (bounds.height > 20 ? Math.max(getY() - bounds.y, bounds.y + bounds.height - getY()) * 2 : 20);
                        DoublePolygon verticalProfile = new DoublePolygon(POLYLINE * 3);
                        verticalProfile.addPoint(getX(), getY() - height / 2);
                        verticalProfile.addPoint(getX(), getY() + height / 2);
                        setProfile(index, verticalProfile);
                        break;
                    // Uses entry 0 of the first axis when it exists, otherwise the contour's Feret
                    // polygon, so this profile has a value even without a skeleton.
                    case LONGITUDINAL_PROFILE:
                        if (axis != null && axis.get(0) != null) {
                            setProfile(index, axis.get(0));
                        } else {
                            setProfile(index, getPolygon().getFeretPolygon());
                        }
                        break;
                    case TRANSVERSAL_PROFILE:
                        if (axis != null) {
                            setProfile(index, axis.get(6));
                        }
                        break;
                    // The closed contour is opened at the tip of the first pole when there is one,
                    // otherwise at vertex 0; only the first piece returned by split is kept.
                    case BOUNDARY_PROFILE:
                        DoublePolygon[] sidesProfiles = null;
                        if (axis != null && axis.getPole(0) != null) {
                            Pole pole = axis.getPole(0);
                            sidesProfiles = getPolygon().split(pole.tip.x, pole.tip.y);
                        } else {
                            sidesProfiles = getPolygon().split(0);
                        }
                        if (sidesProfiles != null && sidesProfiles.length > 0) {
                            setProfile(index, sidesProfiles[0]);
                        }
                        break;
                    // Without an axis this reuses the longitudinal profile, which triggers its
                    // computation and stores the same polygon object in both slots.
                    case MAINAXIS_PROFILE:
                        if (axis != null) {
                            setProfile(index, axis.get(14));
                        } else {
                            setProfile(index, getProfile(LONGITUDINAL_PROFILE));
                        }
                        break;
                    case CONCENTRIC_PROFILE:
                        if (axis != null) {
                            setProfile(index, axis.getConcentricAxis(1.0, 0.0));
                        }
                        break;
                    case SIDE1_PROFILE:
                        if (axis != null) {
                            setProfile(index, axis.get(1));
                        }
                        break;
                    case SIDE2_PROFILE:
                        if (axis != null) {
                            setProfile(index, axis.get(2));
                        }
                        break;
                    // Builds one polygon per non-null feature returned by getFeature(0); with an
                    // empty feature array the slot holds an empty array.
                    case SEPTA_PROFILE:
                        Particle[] septa = getFeature(0);
                        ArrayList<DoublePolygon> septaRoi = new ArrayList<DoublePolygon>();
                        for (Boundary septum : septa) {
                            if (septum != null) {
                                septaRoi.add(new DoublePolygon(septum.getRoi(), 3 * POLYLINE));
                            }
                        }
                        setProfile(index, septaRoi.toArray(new DoublePolygon[0]));
                        break;
                    // A skeleton with more than two poles is redrawn over the convex hull: a
                    // temporary median-axis Boundary is built from the hull, and its first axis
                    // becomes the profile. Otherwise the longitudinal profile is reused.
                    case CONVEX_MAINAXIS_PROFILE:
                        if (skeleton != null && skeleton.getPoleCount() > 2 && convexHull != null) {
                            Boundary convexBoundary = new Boundary(MODE_MEDIAN_AXIS, "", convexHull, 0, getCalibration(), getParameters());
                            Axis axisConvex = convexBoundary.skeleton != null ? convexBoundary.skeleton.getFirst() : null;
                            if (axisConvex != null) {
                                setProfile(index, axisConvex.get());
                            }
                        } else {
                            setProfile(index, getProfile(LONGITUDINAL_PROFILE));
                        }
                        break;
                }
            }
            // Returns the cached array itself, so changing its entries changes the cache.
            return profile[index];
        }
        return null;
    }

    /**
     * A non-zero extension gives copies: the boundary profile is dilated, the concentric profile
     * is duplicated unchanged, and the others are extended at their ends. With extension 0 the
     * cached polygons themselves are returned and must not be modified.
     */
    private DoublePolygon[] getProfiles(int index, double extension) {
        ArrayList<DoublePolygon> roiList = new ArrayList<DoublePolygon>();
        DoublePolygon[] roiArray = getProfiles(index);
        if (roiArray != null) {
            for (DoublePolygon roi : roiArray) {
                if (roi != null) {
                    if (extension != 0) {
                        switch (index) {
                            case BOUNDARY_PROFILE:
                                DoublePolygon sidesPolygon = roi.duplicate();
                                sidesPolygon.dilate(extension);
                                roiList.add(sidesPolygon);
                                break;
                            case CONCENTRIC_PROFILE:
                                roiList.add(roi.duplicate());
                                break;
                            default:
                                DoublePolygon extendedProfilePolygon = roi.extend(extension);
                                roiList.add(extendedProfilePolygon);
                                break;
                        }
                    } else {
                        roiList.add(roi);
                    }
                }
            }
        }
        return roiList.toArray(new DoublePolygon[0]);
    }

    /**
     * Returns an empty array here; the SEPTA_PROFILE case builds its polygons from whatever this
     * returns.
     */
    public Particle[] getFeature(int attribute) {
        return new Particle[0];
    }

    /**
     * Wraps a single polygon, null included, in a one-element array for the slot.
     */
    public void setProfile(int index, DoublePolygon roi) {
        profile = profile != null ? profile : new DoublePolygon[CONVEX_MAINAXIS_PROFILE + 1][];
        if (index >= 0 && index < profile.length) {
            profile[index] = new DoublePolygon[1];
            profile[index][0] = roi;
        }
    }

    /**
     * Only the array is copied; the polygons inside are shared with the caller.
     */
    public void setProfile(int index, DoublePolygon[] roi) {
        profile = profile != null ? profile : new DoublePolygon[CONVEX_MAINAXIS_PROFILE + 1][];
        if (index >= 0 && index < profile.length) {
            profile[index] = Arrays.copyOf(roi, roi.length);
        }
    }

    public Roi getProfileRoi(int index) {
        DoublePolygon profile = getProfile(index);
        return profile != null ? profile.getRoi() : null;
    }

    /**
     * One ROI per cached polygon of that profile, in cache order; a null result from getProfiles
     * gives an empty array.
     */
    public Roi[] getProfileRois(int index) {
        DoublePolygon[] profiles = getProfiles(index);
        if (profiles != null) {
            Roi[] rois = new Roi[profiles.length];
            for (int i = 0; i < rois.length; i++) {
                rois[i] = profiles[i].getRoi();
            }
            return rois;
        }
        return new Roi[0];
    }

    /**
     * Feature detection is delegated to the skeleton; without one the result is an empty list.
     */
    public ArrayList<Particle> getFeatures(ImageProcessor[] ips, FeatureParameter parameter) {
        return skeleton != null ? skeleton.getFeatures(ips, parameter) : new ArrayList<Particle>();
    }

    public RelativePosition getRelativePosition(Boundary referenceParticle) {
        return getRelativePosition(referenceParticle, 0);
    }

    public RelativePosition getRelativePosition(Boundary referenceParticle, int poleNum) {
        return getRelativePosition(referenceParticle.getX(), referenceParticle.getY(), poleNum);
    }

    public RelativePosition getRelativePosition(double xp, double yp) {
        return getRelativePosition(xp, yp, 0);
    }

    /**
     * Without a skeleton the position is measured from the boundary centre alone, and the pole
     * number is not used.
     */
    public RelativePosition getRelativePosition(double xp, double yp, int poleNum) {
        return skeleton != null ? skeleton.getRelativePosition(xp, yp, poleNum) : new RelativePosition(getX(), getY(), xp, yp);
    }

    public ContourShape getContourShape() {
        return skeleton != null ? skeleton.getContourShape() : null;
    }

    public Signal getSignal(int c) {
        return signal != null && c >= 0 && c < signal.length ? signal[c] : null;
    }

    /**
     * With a skeleton, signal statistics are collected through it; otherwise over the whole
     * current ROI at the given scale.
     */
    public Signal getSignal(int c, ImageProcessor ip, int scale, Statistics background) {
        if (skeleton != null) {
            return skeleton.getSignal(c, ip, scale, background);
        }
        return getSignal(ip, getRoi(), scale, background);
    }

    /**
     * Without a processor this returns an empty Signal instead of null, so callers can store it
     * directly.
     */
    public static Signal getSignal(ImageProcessor ip, Roi roi, int scale, Statistics background) {
        if (ip != null) {
            Signal signal = ImStatistics.getStatistics(ip, roi, scale);
            signal.setBackground(background);
            return signal;
        }
        return new Signal();
    }

    /**
     * Marks the points at 25% and 75% along the first axis's main polygon, or just the centre when
     * there is no usable axis.
     */
    public DoublePolygon getMidQuarterPosition() {
        DoublePolygon quarterPosition = new DoublePolygon(POLYLINE * 3);
        Axis skel = skeleton != null ? skeleton.getFirst() : null;
        if (skel != null && skel.get(0) != null) {
            quarterPosition.addPoint(skel.get(0).getPointRelative(0.25));
            quarterPosition.addPoint(skel.get(0).getPointRelative(0.75));
        } else {
            quarterPosition.addPoint(getCenter());
        }
        return quarterPosition;
    }

    /**
     * Measures only to contour vertices, not to points between them, so the result depends on how
     * densely the outline is sampled.
     */
    public double[] getMinimalDistWith(double xc, double yc) {
        return getMinimalDistWith(getPolygon(), xc, yc);
    }

    /**
     * Returns {distance, x, y} of the closest vertex. With <=, a tie goes to the later vertex.
     */
    public static double[] getMinimalDistWith(DoublePolygon polygon, double xc, double yc) {
        double minDist = Double.MAX_VALUE;
        double distTemp;
        double[] coord = new double[3];
        for (int k = 0; k < polygon.npoints; k++) {
            distTemp = Geometry.getDist(polygon.xpoints[k], polygon.ypoints[k], xc, yc);
            if (distTemp <= minDist) {
                minDist = distTemp;
                coord[0] = minDist;
                coord[1] = polygon.xpoints[k];
                coord[2] = polygon.ypoints[k];
            }
        }
        return coord;
    }

    /**
     * Each call draws a new random UUID, so setBoundary gives every boundary, copies included, a
     * fresh id.
     */
    public final void setId() {
        setId(UUID.randomUUID().toString());
    }

    public final void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public final void setName(String name) {
        this.name = name;
        properties.set("NAME", getNameLabel());
    }

    /**
     * Names take the form prefix plus index: getParticlePrefix gives "b" here, so index 3 yields
     * "b3".
     */
    public final void setName(int index) {
        setName(getParticlePrefix() + index);
    }

    public String getName() {
        return name;
    }

    /**
     * Pairs the display name with the unique id, so equal names can still be told apart in
     * results.
     */
    public StringValue getNameLabel() {
        NameValue name = new NameValue(this.name);
        name.setId(id);
        return name;
    }

    /**
     * Replaces null with a default Parameter, so after setBoundary parameters is not null.
     */
    public final void setParameters(Parameter parameter) {
        this.parameters = (parameter != null ? parameter : new Parameter());
    }


    public void setImage(ImPlus image) {
        setImage(image, null);
    }

    /**
     * Stores the image in properties and keeps the value for this particle's channel, slice and
     * frame as the IMAGE property. A null value removes the property, so no stale image stays
     * behind. The stats argument is not used.
     */
    public void setImage(ImPlus image, ImStatistics stats) {
        properties.setImage(image);
        this.image = (image != null ? image.getValue(channel, slice, frame) : null);
        if (this.image != null) {
            setProperty("IMAGE", this.image);
        } else {
            removeProperty("IMAGE");
        }
    }

    public ImPlus getImage() {
        return properties.getImage();
    }

    /**
     * When the shape filter enables signals, one Signal per channel is rebuilt with background
     * statistics carrying the filter's z-score, then channel correlations are added. The image is
     * attached even when signals are disabled.
     */
    public void setSignal(ImSignal signals) {
        if (signals != null) {
            ShapeFilter shapeFilter = getShapeFilter();
            if (shapeFilter.isSignalActive()) {
                ImageProcessor[] signalsIp = signals.getChannels();
                signal = new Signal[signalsIp.length];
                for (int i = 0; i < signalsIp.length; i++) {
                    if (signalsIp[i] != null) {
                        Statistics background = signals.getBackgroundStatistics(i);
                        background.setZscore(shapeFilter.signalZscore);
                        signal[i] = getSignal(i, signalsIp[i], shapeFilter.signalScale, background);
                    }
                }
                updateSignalProperties(signalsIp);
            }
            setImage(signals.getImPlus());
        }
    }

    public void setSignal(int c, ImageProcessor ip, int scale, Statistics background) {
        setSignal(c, getSignal(c, ip, scale, background));
    }

    /**
     * Grows the array to hold channel c, leaving the new slots null: with length 2 and c = 4 it
     * becomes length 5 with slots 2 and 3 empty.
     */
    public void setSignal(int c, Signal signal) {
        if (this.signal == null) {
            this.signal = new Signal[c + 1];
        }
        this.signal = (c >= this.signal.length ? Arrays.copyOf(this.signal, c + 1) : this.signal);
        this.signal[c] = signal;
    }

    /**
     * Computes pairwise Pearson correlations of the pixels inside the ROI, only when correlation
     * is enabled and there are at least two channels. Each signal receives its row of the matrix.
     */
    public void updateSignalProperties(ImageProcessor[] signalsIp) {
        ShapeFilter shapeFilter = getShapeFilter();
        if (signal != null && shapeFilter.isSignalCorrelationActive()) {
            int nChannels = signalsIp.length;
            Roi roi = getRoi();
            if (nChannels > 1) {
                float[][] correlation = new float[nChannels][nChannels];
                for (int i = 0; i < nChannels; i++) {
                    correlation[i][i] = (float) 1.0;
                    if (i < nChannels - 1) {
                        for (int j = (i + 1); j < nChannels; j++) {
                            // The matrix is symmetric with 1 on the diagonal, so each pair is
                            // computed once and written to both [i][j] and [j][i].
                            double coff = Geometry.getPearsonCoefficient(ImPlus.getPixelList(signalsIp[i], signalsIp[j], roi, 0, 0));
                            correlation[i][j] = (float) coff;
                            correlation[j][i] = (float) coff;
                        }
                    }
                }
                // Pads the signal array to the channel count so every channel index can be looked
                // up; rows for null signals are dropped.
                signal = (nChannels >= signal.length ? Arrays.copyOf(signal, nChannels) : signal);
                for (int i = 0; i < nChannels; i++) {
                    if (signal[i] != null) {
                        signal[i].setCorrelation(correlation[i]);
                    }
                }
            }
        }
    }

    public ImageProcessor getImageProfile(int channel) {
        return getImageProfile(channel, 0, 0, 0);
    }

    public ImageProcessor getImageProfile(int channel, int index, int width) {
        return getImageProfile(channel, index, width, 0);
    }

    /**
     * Reads the channel image at this particle's position; defaulting through
     * getImageProfile(channel) uses index 0, which is HORIZONTAL_PROFILE.
     */
    public ImageProcessor getImageProfile(int channel, int index, int width, int resolution) {
        if (properties.getImage() != null) {
            return getImageProfile(properties.getImage().getProcessorP(channel, position), index, width, resolution);
        }
        return null;
    }

    public ImageProcessor getImageProfile(ImageProcessor ip) {
        return getImageProfile(ip, LONGITUDINAL_PROFILE, 0, 0);
    }

    public ImageProcessor getImageProfile(ImageProcessor ip, int index, int width) {
        return getImageProfile(ip, index, width, 0);
    }

    /**
     * Samples the image along the chosen profile into a straightened image; null when the
     * processor or the profile is missing.
     */
    public ImageProcessor getImageProfile(ImageProcessor ip, int index, int width, int resolution) {
        if (ip != null) {
            // A width of 0 means the default band of 20 pixels.
            width = (width == 0 ? 20 : width);
            // The boundary profile is always sampled with resolution 0, whatever the caller asked
            // for.
            resolution = (index == BOUNDARY_PROFILE ? 0 : resolution);
            DoublePolygon profile = getProfile(index);
            return profile != null ? iu.ducret.MicrobeJ.ImProcessor.getImageProfile(ip, profile.getRoi(), width, resolution) : null;
        }
        return null;
    }

    /**
     * Produces straightened images for every profile polygon. Each one gets a block of totalCount
     * slots: first one image per channel, then curvature and width images when those are enabled.
     * Example with 2 channels, 2 extra images and 3 profiles: 12 slots, and profile 1's width
     * image lands at 1 * 4 + 2 + 1 = 7.
     */
    public ProcessorValue getImageProfile(ProfileParameters profileParameters) {
        ImPlus image = getImage();
        if (image != null) {
            int index = profileParameters.getIndex();
            int profilesCount = image.nbChannel;
            int totalCount = image.nbChannel + profileParameters.getShapeCount();
            ImageProcessor[] channels = new ImageProcessor[profilesCount];
            for (int channel = 0; channel < profilesCount; channel++) {
                if (image.isChannelActive(channel)) {
                    channels[channel] = image.getProcessor(channel, slice, frame);
                }
            }
            LUT[] image_lut = image.getLuts();

            // Band thickness in pixels, rounded up: the particle's own width when no thickness is
            // given, else the requested thickness; both start in calibrated units.
            int width = (int)Math.ceil(profileParameters.getThickness() == 0 ? calibration.getRawDistance(getWidth()) : calibration.getRawDistance(profileParameters.getThickness()));

            // The extension is converted from calibrated units to pixels before the profiles are
            // extended.
            DoublePolygon[] profiles = getProfiles(index, calibration.getRawDistance(profileParameters.getExtension()));
            int roiSize = profiles.length;
            ImProcessor[] transversalImages = new ImProcessor[totalCount * roiSize];
            int max = 0;
            String label = "";
            for (int r = 0; r < roiSize; r++) {
                if (profiles[r] != null) {
                    Roi roi = profiles[r].getRoi();
                    for (int c = 0; c < profilesCount; c++) {
                        if (channels[c] != null) {
                            ImageProcessor ip = iu.ducret.MicrobeJ.ImProcessor.getImageProfile(channels[c], roi, width);
                            if (image_lut != null && c < image_lut.length) {
                                ip.setLut(image_lut[c]);
                            }
                            // max is the widest channel image so far, never reset between
                            // profiles, and it sets the length of the curvature and width images.
                            max = Math.max(max, ip.getWidth());
                            ImProcessor ip2 = new ImProcessor(ip);
                            ip2.setName("ch" + (c + 1));
                            transversalImages[r * totalCount + c] = ip2;
                        }
                    }
                    // res counts the extra images already placed, so width moves to the first
                    // extra slot when curvature is disabled.
                    int res = 0;
                    if (profileParameters.isCurvatureActive()) {
                        ImageProcessor ip = iu.ducret.MicrobeJ.ImProcessor.getImageProfil(
                                profiles[r].getSignedCurvature(profileParameters.getCurvatureDelta(),
                                        index == Boundary.BOUNDARY_PROFILE || index == Boundary.CONCENTRIC_PROFILE), max, width);
                        ImProcessor ip2 = new ImProcessor(ip);
                        ip2.setName("curvature");
                        transversalImages[r * totalCount + profilesCount + res] = ip2;
                        res++;
                    }
                    if (profileParameters.isWidthActive()) {
                        ImageProcessor ip = iu.ducret.MicrobeJ.ImProcessor.getImageProfil(
                                Axis.getWidths(getPolygon(), profiles[r], getCalibration()), max, width);
                        ImProcessor ip2 = new ImProcessor(ip);
                        ip2.setName("width");
                        transversalImages[r * totalCount + profilesCount + res] = ip2;
                        res++;
                    }
                }
            }
            return new ProcessorValue(0, transversalImages, roiSize);
        }
        return null;
    }

    public Result getResultProfile(ProfileParameters profileParameters) {
        return getResultProfile(getProfiles(profileParameters));
    }

    public ProfileValue getProfileValue(ProfileParameters profileParameters) {
        float[][][][] profiles = getProfiles(profileParameters);
        // Without an image, profiles[0] is null and profiles.length is still 3, so profiles[0] is
        // checked as well.
        if (profiles.length > 0 && profiles[0] != null && profiles[0].length > 0) {
            return new ProfileValue(profiles[0][0], profiles[1][0], profiles[2][0]);
        }
        return null;
    }

    /**
     * Returns three parallel arrays per profile: [0] intensities per channel, [1] calibrated x, y
     * and cumulative distance, [2] curvature and width. Without an image or channels all three
     * stay null.
     */
    public float[][][][] getProfiles(ProfileParameters profileParameters) {
        ImPlus image = properties.getImage();
        float[][][][] profile = new float[3][][][];
        if (image != null && image.nbChannel > 0) {
            int profilesCount = image.nbChannel;
            int index = profileParameters.getIndex();
            DoublePolygon[] profiles = getProfiles(index, calibration.getRawDistance(profileParameters.getExtension()));
            DoublePolygon boundary = profileParameters.isPlotBoundaryActive() ? getPolygon() : null;
            // Channel rows are sized to nbChannel, so inactive channels keep null entries.
            profile[0] = new float[profiles.length][profilesCount][];
            profile[1] = new float[profiles.length][3][];
            profile[2] = new float[profiles.length][2][];
            for (int p = 0; p < profiles.length; p++) {
                DoublePolygon polygon = null;
                for (int c = 0; c < image.nbChannel; c++) {
                    if (image.isChannelActive(c)) {
                        ImageProcessor ip = image.getProcessorP(c, position);
                        if (ip != null) {
                            // Each active channel is sampled along the same profile with the
                            // thickness, plot mode, resolution and optional boundary clip
                            // requested.
                            Profile p0 = new Profile(ip, profiles[p], profileParameters.getThickness(), profileParameters.getPlotMode(), profileParameters.getResolution(), boundary);
                            profile[0][p][c] = Geometry.toFloat(p0.getProfile());
                            // The sampled path kept for coordinates is the one from the last
                            // active channel that had a processor.
                            polygon = p0.getPolygon();
                        }
                    }
                }
                ImCalibration cal = getCalibration();
                if (polygon != null && polygon.npoints > 0) {
                    // The arrays are trimmed to npoints before calibration, because the polygon
                    // arrays can be longer than the point count.
                    profile[1][p][0] = cal.getDistance(Arrays.copyOf(polygon.xpoints, polygon.npoints));
                    profile[1][p][1] = cal.getDistance(Arrays.copyOf(polygon.ypoints, polygon.npoints));
                    profile[1][p][2] = cal.getDistance(Geometry.toFloat(polygon.getCumulatedDistance()));
                    if (profileParameters.isCurvatureActive()) {
                        profile[2][p][0] = Geometry.toFloat(polygon.getSignedCurvature(profileParameters.getCurvatureDelta(), index == Boundary.BOUNDARY_PROFILE || index == Boundary.CONCENTRIC_PROFILE));
                    } else {
                        profile[2][p][0] = new float[0];
                    }
                    if (profileParameters.isWidthActive()) {
                        profile[2][p][1] = Geometry.toFloat(Axis.getWidths(getPolygon(), polygon, cal));
                    } else {
                        profile[2][p][1] = new float[0];
                    }
                }
            }
        }
        return profile;
    }

    /**
     * Turns the per-profile arrays into one row per sample index and profile. Rows run up to the
     * longest channel profile; shorter channels, curvature, width or coordinates are omitted from
     * rows past their length.
     */
    public Result getResultProfile(float[][][][] profiles) {
        Result result = new Result("Profile", MJ.getIcon("profile_mini"));
        float[][][] profile = profiles[0] != null ? profiles[0] : new float[0][][];
        float[][][] transversal = profiles[1];
        float[][][] transversalScalar = profiles[2];
        // length is the longest profile over all profiles and channels, so every profile gets that
        // many rows.
        int length = 0;
        for (int r = 0; r < profile.length; r++) {
            for (int c = 0; c < profile[r].length; c++) {
                if (profile[r][c] != null) {
                    length = Math.max(profile[r][c].length, length);
                }
            }
        }

        for (int r = 0; r < profile.length; r++) {
            for (int i = 0; i < length; i++) {
                Data data = new Data();
                data.set("NAME", getNameLabel());
                data.set("POSITION", getPosition() + 1);
                // rel spreads indices over 0 to 1, and bin rounds rel to one decimal. With length
                // 11, i = 3 gives rel 0.3; with length 8, i = 4 gives 0.571 and bin 0.6.
                double index = (double) i / (double) (length - 1);
                Value indexValue = new Value(i + 1);
                indexValue.set("abs", i + 1);
                indexValue.set("rel", index);
                indexValue.set("bin", (double) Math.round(index * 10) / 10.0);
                data.set("INDEX", indexValue);
                data.set("PROFILE", r + 1);
                if (transversalScalar[r][0] != null && transversalScalar[r][0].length > 0 && i < transversalScalar[r][0].length) {
                    data.set("CURVATURE", transversalScalar[r][0][i]);
                }
                if (transversalScalar[r][1] != null && transversalScalar[r][1].length > 0 && i < transversalScalar[r][1].length) {
                    data.set("WIDTH", transversalScalar[r][1][i]);
                }
                if (i < transversal[r][0].length) {
                    data.set("COORD", new CoordinateValue(transversal[r][0][i], transversal[r][1][i]));
                }
                for (int c = 0; c < profile[r].length; c++) {
                    if (profile[r][c] != null && profile[r][c].length > 0 && i < profile[r][c].length) {
                        data.set("INTENSITY_" + (c + 1), profile[r][c][i]);
                    }
                }
                result.add(data);
            }
        }
        return result;
    }

    /**
     * One row per pixel index inside the current ROI, with one INTENSITY column per active
     * channel; rows go up to the longest channel list.
     */
    public Result getRawPixelData() {
        Result result = new Result("Pixel", MJ.getIcon("pixel"));
        ImPlus image = properties.getImage();
        if (image != null) {
            // Inactive channels keep zero-length arrays, so the per-row length checks skip them.
            double[][] intDoubleValueArray = new double[image.nbChannel][0];
            int size = 0;
            for (int c = 0; c < image.nbChannel; c++) {
                if (image.isChannelActive(c)) {
                    intDoubleValueArray[c] = image.getPixelList(getRoi(), c, slice, frame);
                    size = Math.max(intDoubleValueArray[c].length, size);
                }
            }
            for (int i = 0; i < size; i++) {
                Data data = new Data();
                data.set("NAME", getNameLabel());
                data.set("POSITION", position + 1);
                data.set("INDEX", i + 1);
                for (int c = 0; c < image.nbChannel; c++) {
                    if (image.isChannelActive(c) && intDoubleValueArray[c].length > 0 && i < intDoubleValueArray[c].length) {
                        data.set("INTENSITY_" + (c + 1), intDoubleValueArray[c][i]);
                    }
                }
                result.add(data);
            }
        }
        return result;
    }

    /**
     * One row per contour vertex, in pixel coordinates, with 1-based indices.
     */
    public Result getContourData() {
        Result result = new Result("Contour", MJ.getIcon("contour"));
        DoublePolygon poly = getPolygon();
        for (int i = 0; i < poly.npoints; i++) {
            Data data = new Data();
            data.set("NAME", getNameLabel());
            data.set("POSITION", position + 1);
            data.set("INDEX", i + 1);
            data.set("X", poly.xpoints[i]);
            data.set("Y", poly.ypoints[i]);
            result.add(data);
        }
        return result;
    }

    /**
     * properties is only created in setBoundary, so on any call made before then the shape and
     * location updates are skipped and only the Contour part runs.
     */
    @Override
    public void setBoundaryProperty(Roi roi) {
        super.setBoundaryProperty(roi);
        if (properties != null) {
            updateShapeProperty();
            updateLocation();
        }
    }

    public void updateShapeProperty() {
        setShapeProperty(getShapeValue());
    }

    /**
     * Adds the skeleton-derived pole count and contour shape to the Contour measurements; without
     * a skeleton these are 0 and null.
     */
    @Override
    public void setShapeProperty(ShapeValue shapeValue) {
        super.setShapeProperty(shapeValue);
        shapeValue.setPoleCount(getPoleCount());
        shapeValue.setShape(getContourShape());
    }

    /**
     * Returns a duplicate with POSITION and, when signals exist, the full INTENSITY value added.
     * getPropertyRaw returns the live map instead.
     */
    public Property getProperties() {
        Property property = properties.duplicate();
        property.set("POSITION", getPositionValue());
        if (signal != null) {
            property.set("INTENSITY", getIntensityValue());
        }
        return property;
    }

    public Property getPropertyRaw() {
        return properties;
    }

    public void setProperty(Property property) {
        properties.add(property);
    }

    public void setProperty(String key, Object value) {
        properties.set(key, value);
    }

    public void set(String key, Object value) {
        setProperty(key, value);
    }

    public Object get(String key) {
        return getProperty(key);
    }

    public Property getProperty() {
        return properties;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public double getPropertyD(String key) {
        return properties.getD(key);
    }

    public Object getProperty(String key, Object defaultobj) {
        return properties.get(key, defaultobj);
    }

    public double getPropertyD(String key, double defaultValue) {
        return properties.getD(key, defaultValue);
    }

    public void removeProperty(String key) {
        properties.remove(key);
    }

    public Roi getLabelRoi(Property property, Display displayFilter) {
        return getLabelRoi(property, displayFilter, true);
    }

    public Roi getLabelRoi(Property property, Display displayFilter, boolean category) {
        Color labelColor = (category ? displayFilter.label.color : displayFilter.rejected.color);
        return getLabelRoi(property, displayFilter.label.name, getX(), getY(), displayFilter.label.offset, displayFilter.label.font, labelColor);
    }

    public Roi getLabelRoi(String label, boolean accepted) {
        Display displayFilter = getDisplayFilter();
        Color labelColor = (accepted ? displayFilter.label.color : displayFilter.rejected.color);
        return getLabelRoi(properties, displayFilter.label.name, getX(), getY(), displayFilter.label.offset, displayFilter.label.font, labelColor);
    }

    /**
     * Builds a multi-line label from property names separated by semicolons. Each name is looked
     * up in its quoted form and appended with " \r" so every value gets its own TextRoi line.
     */
    public static Roi getLabelRoi(Property property, String prop, double xcenter, double ycenter, int offset, Font font, Color color) {
        if (prop.length() > 0) {
            StringBuilder labels = new StringBuilder();
            for (String var : prop.split(";")) {
                String p = "'" + var + "'";
                String val = property.getS(p);
                if (!p.contains(val)) {// eliminate label if not available or empty
                    labels.append(val);
                    labels.append(" \r"); // use each line of TextRoi for separation
                }
            }
            return getLabelRoi(labels.toString(), xcenter, ycenter, offset, font, color);
        }
        return null;
    }

    /**
     * Places the text offset up and to the right of the centre. A negative xcenter means right
     * alignment: the text is moved left by its own width and right-justified. The coordinates are
     * taken as absolute values.
     */
    public static Roi getLabelRoi(String label, double xcenter, double ycenter, int offset, Font font, Color color) {
        if (label.length() > 0) {
            TextRoi roi = new TextRoi(Math.abs(xcenter) + offset, Math.abs(ycenter) - offset, label, font);
            roi.setStrokeColor(color);
            if (xcenter < 0) {
                Rectangle bounds = roi.getBounds();
                roi.setLocation(bounds.x - bounds.width, bounds.y);
                roi.setJustification(TextRoi.RIGHT);
            }
            return roi;
        }
        return null;
    }

    /**
     * Lists the property keys offered for labels: the SHAPE fields get the "SHAPE." prefix,
     * followed by the name, experiment, image, location, type and contact keys.
     */
    public static ArrayList<String> getListProperty() {
        String[] shape = {"morphology", "area", "perimeter", "roundness", "aspectRatio",
            "solidity", "circularity", "length", "feret", "feret.max",
            "feret.min", "width", "radius"};
        ArrayList<String> list = new ArrayList<String>();
        for (String s : shape) {
            list.add("SHAPE." + s);
        }
        list.add("NAME");
        list.add("NAME.name");
        list.add("NAME.id");
        list.add("EXPERIMENT");
        list.add("EXPERIMENT.date");
        list.add("EXPERIMENT.description");
        list.add("EXPERIMENT.field");
        list.add("EXPERIMENT.fullname");
        list.add("EXPERIMENT.serie");
        list.add("EXPERIMENT.name");
        list.add("EXPERIMENT.id");
        list.add("IMAGE");
        list.add("IMAGE.name");
        list.add("IMAGE.label");
        list.add("IMAGE.meta");
        list.add("LOCATION");
        list.add("LOCATION.x");
        list.add("LOCATION.y");
        list.add("TYPE");
        list.add("TYPE.color");
        list.add("TYPE.label");
        list.add("TYPE.index");
        list.add("CLUMP");
        list.add("CONTACT");
        list.add("CONTACT.active");
        list.add("CONTACT.total");
        list.add("SEPTUM");
        return list;
    }

    public Coordinate getCoord() {
        return new Coordinate(getX(), getY());
    }

    // The longitudinal distance doesn't consider the orientation.
    public double getLongitudinalDistBetween(Boundary p1, Boundary p2) {
        // Both particles are projected onto this particle's skeleton and the distances from the
        // first pole are compared, so the result is the gap along the cell axis.
        RelativePosition r1 = getRelativePosition(p1);
        RelativePosition r2 = getRelativePosition(p2);
        return Math.abs(r1.distPole1 - r2.distPole1);
    }

    // The lateral distance doesn't consider the orientation.
    public double getLateralDistBetween(Boundary p1, Boundary p2) {
        RelativePosition r1 = getRelativePosition(p1);
        RelativePosition r2 = getRelativePosition(p2);
        return Math.abs(r1.distOrth - r2.distOrth);
    }

    /**
     * Returns {total, along, across}: the along-axis gap comes from the distances to the centre,
     * the across-axis gap from the orthogonal distances. For example 3 and 4 give a total of 5.
     */
    public double[] getDistBetween(Boundary p1, Boundary p2) {
        double[] distances = new double[3];
        RelativePosition r1 = getRelativePosition(p1);
        RelativePosition r2 = getRelativePosition(p2);
        distances[1] = Math.abs(r1.distCenter - r2.distCenter);
        distances[2] = Math.abs(r1.distOrth - r2.distOrth);
        distances[0] = Math.sqrt(distances[1] * distances[1] + distances[2] * distances[2]);
        return distances;
    }

    public double getDistWith(double xpc, double ypc) {
        return getCoord().getDist(xpc, ypc);
    }

    public double getDistWith(Boundary p2) {
        return p2 != null ? getCoord().getDist(p2.getCoord()) : Double.NaN;
    }

    public double getAngle(Boundary p1, Boundary p2) {
        return p1 != null && p2 != null ? getCoord().getAngle(p1.getCoord(), p2.getCoord()) : Double.NaN;
    }

    public double getDistMidCellWith(Boundary p) {
        return Geometry.getDist(getX(), getY(), p.getX(), p.getY());
    }

    public boolean isInside(Boundary p2, double extend) {
        return isInside(p2, extend, false);
    }

    /**
     * True when the other particle lies inside, overlaps it (only if overlap is requested) or
     * touches its contour within the extend distance; the checks run in that order and stop at the
     * first true one.
     */
    public boolean isInside(Boundary p2, double extend, boolean overlap) {
        return contains(p2) || overlap && overlaps(p2) || inContactWithRoi(p2, extend);
    }

    public boolean isInside(double xpc, double ypc, double extend) {
        return contains(xpc, ypc) || inContactWithRoi(xpc, ypc, extend);
    }

    public boolean contains(Boundary p2) {
        return contains(p2, 0);//default tolerance 0 pixel
    }

    /**
     * A polyline counts as contained when any one of its vertices is inside; any other shape is
     * tested by its centre point only.
     */
    public boolean contains(Boundary p2, double tolerance) {
        if (p2.isPolyLine()) {
            DoublePolygon polyline = p2.getPolygon();
            for (int k = 0; k < polyline.npoints; k++) {
                if (containsD(polyline.xpoints[k], polyline.ypoints[k], tolerance)) {
                    return true;
                }
            }
            return false;
        } else {
            return containsD(p2.getX(), p2.getY(), tolerance);
        }
    }

    public boolean contains(double xc, double yc) {
        return containsD(xc, yc, 0);//default tolerance 0 pixel
    }

    /**
     * The tolerance only widens the bounding-box pre-check; the final polygon test is exact, so a
     * point just outside the outline still fails.
     */
    public boolean containsD(double xc, double yc, double tolerance) {
        if (around(xc, yc, tolerance) && getPolygon().contains(xc, yc)) {
            return true;
        }
        return false;
    }

    /**
     * The tolerance is truncated to a whole number of pixels before the boxes are compared.
     */
    public boolean around( Boundary p2, double tolerance) {
            return DoublePolygon.overlaps(getBounds(), p2.getBounds(), (int) tolerance);
    }

    /**
     * A quick bounding-box test grown by the tolerance on every side; a null box returns false.
     */
    public boolean around(double xc, double yc, double tolerance) {
        Rectangle r0 = getBounds();
        if (r0 != null
                && xc >= r0.x - tolerance && xc <= r0.x + r0.width + tolerance
                && yc >= r0.y - tolerance && yc <= r0.y + r0.height + tolerance) {
            return true;
        }
        return false;
    }

    /**
     * Tests polygon overlap between the two current ROIs; false when either ROI is missing.
     */
    public boolean overlaps(Boundary p2) {

        Roi roi1 = getRoi();
        Roi roi2 = p2 != null ? p2.getRoi() : null;
        if (roi1 != null && roi2 != null) {
            return new DoublePolygon(roi1).overlaps(new DoublePolygon(roi2));
        }
        return false;
    }

    public double[] overlapArea(Boundary p2) {
        DoublePolygon p1Poly = getPolygon();
        return p2 != null && p1Poly != null ? p1Poly.getOverlapArea(p2.getPolygon()) : new double[3];
    }

    public boolean overlaps(DoublePolygon polygon) {
        return getPolygon() != null ? getPolygon().overlaps(polygon) : false;
    }

    public boolean isOverlapped(DoublePolygon polygon) {
        return getPolygon() != null ? polygon.overlaps(getPolygon()) : false;
    }

    /**
     * Check if the polylines or polylines/points are in contact with each
     * other.
     *
     * @param roi2
     * @param tolerance
     */
    public boolean inContactWithRoi(Boundary roi2, double tolerance) {
        if (around(roi2, tolerance)) {// check if the bounding rectangles around roi1 and roi2 overlaps
                if (isPolyLine()) {
                    // A polyline boundary checks the other particle's tips, read from its NB_TIP,
                    // X_TIP_i and Y_TIP_i properties, with one tip assumed when NB_TIP is missing;
                    // one tip within tolerance is enough.
                    for (int i = 0; i < roi2.properties.getD("NB_TIP", 1); i++) {
                        if (getMinimalDistWith(roi2.properties.getD("X_TIP_" + i), roi2.properties.getD("Y_TIP_" + i))[0] <= tolerance) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    // Otherwise the other particle's centre is compared with the nearest vertex of
                    // this contour.
                    return getMinimalDistWith(roi2.getX(), roi2.getY())[0] <= tolerance;
                }
        }
        return false;
    }

    /**
     * Check if the point is in contact with the contour.
     *
     * @param x
     * @param y
     * @param tolerance
     */
    public boolean inContactWithRoi(double x, double y, double tolerance) {
        if (around(x, y, tolerance)) {// check if the point lies around the bounding rectangle
            return getMinimalDistWith(x, y)[0] <= tolerance;
        }
        return false;
    }

    /**
     * Brute-force nearest pair over all vertex pairs, so the cost grows as the product of the two
     * point counts; a null argument gives NaN.
     */
    public double getMinimalDistWith(Boundary p2b) {
        if (p2b != null) {
            double minDist = Double.MAX_VALUE;
            DoublePolygon p1Poly = getPolygon();
            DoublePolygon p2Poly = p2b.getPolygon();
            for (int i = 0; i < p1Poly.npoints; i++) {
                for (int j = 0; j < p2Poly.npoints; j++) {
                    minDist = Math.min(Geometry.getDist(p1Poly.xpoints[i], p1Poly.ypoints[i], p2Poly.xpoints[j], p2Poly.ypoints[j]), minDist);
                }
            }
            return minDist;
        }
        return Double.NaN;
    }

    /**
     * The transverse line is taken from the skeleton axis nearest to (x, y); null without a
     * skeleton or axis.
     */
    public Roi getTransversalRoi(double x, double y) {
        Axis axis = skeleton != null ? skeleton.getNearestAxis(x, y) : null;
        if (axis != null) {
            return axis.getTranservalAxis(x, y).getRoi();
        } else {
            return null;
        }
    }

    /**
     * These overloads first check that the boundary exists at the given position, or at the given
     * time, slice and channel, and only then test the geometry.
     */
    public boolean contains(double x, double y, int position) {
        return isPresent(position) && contains(x, y);
    }

    public boolean contains(double x, double y, int t, int slice, int channel) {
        return isPresent(t, slice, channel) && contains(x, y);
    }

    public boolean isOverlapped(DoublePolygon polygon, int position) {
        return isPresent(position) && isOverlapped(polygon);
    }

    public boolean isOverlapped(DoublePolygon polygon, int t, int slice, int channel) {
        return isPresent(t, slice, channel) && isOverlapped(polygon);
    }

    public boolean contains(ImPlus image) {
        return properties.contains(image);
    }

    public boolean contains(ImagePlus image) {
        return properties.contains(image);
    }

    public ImPlus[] getImages() {
        return properties.getImages();
    }

    @Override
    public String toString() {
        return super.toString().replace("iu.ducret.MicrobeJ.", "");
    }

    public String getTitle() {
        return "Boundary";
    }

    /**
     * The first letter of getTitle in lower case, "b" for this class, used as the name prefix by
     * setName(int).
     */
    public String getParticlePrefix() {
        return getTitle().substring(0, 1).toLowerCase();
    }

}
