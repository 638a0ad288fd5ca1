/*
 * Turns a Property key store into detection settings, kept as derived fields. setParameter
 * rebuilds all of them from the current keys: calibration, threshold, association, the shape
 * filter array, tracking, area limits, segmentation flags and the location ROI. The constructors,
 * set and setImage all call it, so the fields follow every change made through this class. Many
 * flags are combined across all shape filters by static ShapeFilter helpers, not read from a
 * single filter.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Roi;

public class Parameter extends Property {

	public boolean active;
	public String name;
	public ImCalibration calibration;
	public ThresholdParameter threshold;
	public AssociationParameter association;
	private ShapeFilter[] shape;
	private int activeShapeCount;
	private int firstActiveShape;
	public TrackingParameters tracking;

	public Range area;
	public double areaMax;
	public boolean excludeOnEdges;
	public boolean includeHoles;
	public int cutOff;
	public boolean thresholdDetection;

	private Roi location;
	private boolean clusterSegmentation;
	private boolean clusterEdgeSegmentation;
	private boolean featureSegmentation;
	public boolean featureSegmentationAxis;
	public boolean colocalization;
	public double colocalizationTolerance;

	public Parameter() {
		this("", null, true);
	}

	public Parameter(final String title) {
		this(title, null, true);
	}

	public Parameter(final Property parent) {
		this((parent != null ? parent.name : ""), parent, true);
	}

	/**
	 * Runs setParameter right after the Property constructor, so every derived field is filled
	 * before the constructor returns.
	 */
	public Parameter(final String title, final Property parent, final boolean debug) {
		super(title, parent, debug);
		setParameter();
	}

	/**
	 * Order matters. Tracking is built from the calibration chosen just before it. The threshold
	 * object is recreated on each call, so its edge fields can only be copied from the shape
	 * filters after both it and the filter array exist.
	 */
	public void setParameter() {
		name = getS("NAME", "");
		// Without a "CALIBRATION" entry (a settings file cannot hold it), the Scale box's keys give
		// the calibration when it is on, else the image analysed does.
		calibration = (ImCalibration) get("CALIBRATION", getB("CALIBRATION_ACTIVE", false) ? Im.getImCalibration(getD("CALIBRATION_PIXELSIZE", 1.0), getS("CALIBRATION_UNIT", "pixel"))
				: image != null ? image.getImCalibration() : new ImCalibration());
		threshold = new ThresholdParameter(this);
		association = new AssociationParameter(this);
		shape = getShapeFilter(this);
		tracking = new TrackingParameters(getP("TRACKING", new Property()), calibration);
		activeShapeCount = getActiveShapesCount(shape);
		firstActiveShape = getFirstActiveShape(shape);
		active = ShapeFilter.isActive(shape);
		area = ShapeFilter.area(shape);
		excludeOnEdges = ShapeFilter.excludeOnEdges(shape);
		includeHoles = getB("INCLUDE_HOLES", true);
		cutOff = ShapeFilter.cutOff(shape);
		threshold.edges = ShapeFilter.edgeCorrection(shape);
		threshold.edgeSigma = ShapeFilter.edgeCorrectionSigma(shape);
		threshold.edgeThickness = ShapeFilter.edgeCorrectionThickness(shape);
		threshold.edgeDebug = ShapeFilter.edgeCorrectionDebug(shape);
		colocalization = ShapeFilter.colocalization(shape);
		colocalizationTolerance = ShapeFilter.colocalizationTolerance(shape);
		clusterSegmentation = ShapeFilter.clusterSegmentation(shape);
		clusterEdgeSegmentation = ShapeFilter.clusterEdgeSegmentation(shape);
		featureSegmentation = ShapeFilter.featureSegmentation(shape);
		featureSegmentationAxis = getB("SEGMENTATION_AXIS", true);
		// With cluster or feature segmentation on, the largest accepted area is scaled by the
		// filters' area cut-off factor. For example, area.max 500 and a factor of 2 give 1000;
		// otherwise area.max is used unchanged.
		areaMax = (isSegmentationActive() ? area.max * ShapeFilter.areaCutOff(shape) : area.max);
		// Threshold detection is chosen exactly when no TOLERANCE key is stored.
		thresholdDetection = !contains("TOLERANCE");
		boolean locationRange = getB("LOCATION_RANGE", false);
		Range locationX = getRange("LOCATION_X_MIN", "LOCATION_X_MAX", 0.0, Double.MAX_VALUE);
		Range locationY = getRange("LOCATION_Y_MIN", "LOCATION_Y_MAX", 0.0, Double.MAX_VALUE);
		// The ROI is built only when LOCATION_RANGE is on and at least one axis range reports
		// isNotMax. Bounds are truncated to ints: X 10.7..50 and Y 0..20 give Roi(10, 0, 40, 20).
		if (locationRange && (locationX.isNotMax() || locationY.isNotMax())) {
			int x = (int) (locationX.min), w = (int) (locationX.max - x);
			int y = (int) (locationY.min), h = (int) (locationY.max - y);
			location = new Roi(x, y, w, h);
		} else {
			location = null;
		}
	}

	/**
	 * Each key change rebuilds all derived state, so a series of set calls re-reads calibration,
	 * filters and tracking every time.
	 */
	@Override
	public void set(final String key, final Object v) {
		super.set(key, v);
		setParameter();
	}

	@Override
	public Object get(final String key) {
		return get(key, null);
	}

	/**
	 * An empty key always yields def without a lookup; otherwise the stored value is returned only
	 * when contains reports the key.
	 */
	@Override
	public Object get(final String key, final Object def) {
		if (key.length() > 0 && contains(key)) {
			return g(key);
		}
		return def;
	}

	@Override
	public void setImage(final ImPlus image) {
		super.setImage(image);
		setParameter();
	}

	/**
	 * Stored under CALIBRATION, which setParameter checks first, so it overrides both the Scale
	 * box keys and the image calibration.
	 */
	public void setCalibration(final ImCalibration calibration) {
		set("CALIBRATION", calibration);
	}

	public Roi getLocation() {
		return location;
	}

	public ImCalibration getCalibration() {
		if (calibration == null) {
			calibration = new ImCalibration();
		}
		return calibration;
	}

	public ShapeFilter[] getShapes() {
		return shape;
	}

	public int getShapesCount() {
		return shape != null ? shape.length : 0;
	}

	public int getActiveShapesCount() {
		return activeShapeCount;
	}
	
	public int getFirstActiveShape() {
		return firstActiveShape;
	}

	public static int getActiveShapesCount(final ShapeFilter[] shape) {
		if (shape != null) {
			int count = 0;
			for (ShapeFilter f : shape) {
				if (f.isActive())
					count++;
			}
			return count;
		}
		return 0;
	}
	
	/**
	 * Returns 0 both when the first filter is active and when none is active or the array is null,
	 * so callers cannot tell these cases apart from the result.
	 */
	public static int getFirstActiveShape(final ShapeFilter[] shape) {
		if (shape != null) {
			for (int i=0; i<shape.length; i++) {
				if (shape[i].isActive())
					return i;
			}
		}
		return 0;
	}

	public ShapeFilter getShape() {
		return getShape(0);
	}

	/**
	 * An index outside the array yields a new default ShapeFilter instead of an exception.
	 */
	public ShapeFilter getShape(final int number) {
		return (number >= 0 && number < shape.length ? shape[number] : new ShapeFilter());
	}

	@Override
	public Parameter duplicate() {
		return duplicate(true);
	}

	@Override
	public Parameter duplicate(final boolean debug) {
		return new Parameter(name, this, debug);
	}

	/**
	 * A positive NB_MORPHOLOGY reads morphology_0 up to morphology_(n-1). A morphology array is
	 * used only when NB_MORPHOLOGY is absent. In every other case one filter is built from p
	 * itself.
	 */
	public static ShapeFilter[] getShapeFilter(final Property p) {
		if (p.contains("NB_MORPHOLOGY")) {
			int n = p.getI("NB_MORPHOLOGY", 0);
			if (n > 0) {
				ShapeFilter[] temp = new ShapeFilter[n];
				for (int i = 0; i < n; i++) {
					Property morphology = new Property(p.getP("morphology_" + i));
					temp[i] = new ShapeFilter(morphology);
				}
				return temp;
			}
		} else if (p.contains("morphology")) {
			Property[] morphology = p.getArrayP("morphology");
			ShapeFilter[] temp = new ShapeFilter[morphology.length];
			for (int i = 0; i < morphology.length; i++) {
				temp[i] = new ShapeFilter(new Property(morphology[i]));
			}
			return temp;
		}
		// otherwise a single filter is read from the property itself
		return new ShapeFilter[] { new ShapeFilter(p) };
	}

	public boolean isSegmentationActive() {
		return clusterSegmentation || featureSegmentation;
	}

	public boolean isSegmentationEdgeActive() {
		return clusterEdgeSegmentation;
	}

	public boolean isColocalizationActive() {
		return colocalization;
	}

	public boolean isClusterSegmentationActive() {
		return clusterSegmentation;
	}

	public boolean isFeatureSegmentationActive() {
		return featureSegmentation;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	public boolean isExcludeOnEdges() {
		return excludeOnEdges;
	}

	public boolean isThresholdActive() {
		return thresholdDetection;
	}

	public double getAreaMax() {
		return areaMax;
	}

	public int getCutOff() {
		return cutOff;
	}

	/**
	 * A null input gives an empty array; each Parameter takes its title from its Property's name.
	 */
	public static Parameter[] toParameter(final Property[] prop) {
		if (prop != null) {
			Parameter[] p = new Parameter[prop.length];
			for (int i = 0; i < prop.length; i++) {
				p[i] = new Parameter(prop[i]);
			}
			return p;
		}
		return new Parameter[0];
	}

}
