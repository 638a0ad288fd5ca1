/*
 * Reads tracking settings from a Property map, once, in the constructor, into mostly final fields
 * that the rest of the tracking code reads. Each value comes from a string key with a default, so
 * a null Property yields a full set of defaults, and many switches are also ANDed with the
 * TIME_ANALYSIS or TIME_OPTIONS master flags. Distances are kept both as given and converted
 * through the ImCalibration, whose frame rate the constructor also writes, so the passed
 * calibration is changed as a side effect. A few public fields, such as distanceMax and types,
 * stay writable after construction.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;

public class TrackingParameters implements Serializable {

	public final boolean active, subRun, sbResult, sbDisplacement,
			sbDisplacementDirection, sbDisplacementDistance, sbRotation,
			sbRotationDirection, sbRotationDistance, trajectory,
			colorTrajectoryR, vectorVelocity, vectorAcceleration, curvature,
			linker, label, type, flag, filter, lineage, lineageDivisionResult,
			timeCorrection, timeCorrectionAngle, timeCorrectionAcceleration,
			timeCorrectionArea, timeCorrectionOverlap, timeCorrectionIntensity,
			option, analysis, typeDisplacement, typeDisplacementAdvanced,
			typeBehavior, filterAssociationRelative, sbProperty;
	public final Color colorTrajectory, colorVectorVelocity,
			colorVectorAcceleration, colorCurvature, colorLinker, colorLabel,
			colorTrajectory1, colorTrajectory2, colorTrajectory3,
			colorTrajectory4, colorTrajectory5, colorTrajectory6,
			colorTrajectory7, lineageLinkerColor;
	public final Color[] flagColors;
	public final Range distance, angle, acceleration, area, intensity, confinement,
			rotation, deltaXLineage, deltaYLineage, direction, deltaXRawLineage,
			distanceRaw, deltaYRawLineage, frameStart, frameEnd, sbPropertyRatio;
	public final int mode, coordinateMode, modeLineage, filterDelta, deltaMSD,
			filterType, typeTrajectoryColor, timeCorrectionDelta,
			markSize, trajectoryMode, subRunLifeSpan, offsetLabel,
			sbPropertyFilter, orientationLineageMode;
	public final double movingRaw, confinementRaw, moving, timeCorrectionDistanceC,
			timeCorrectionDistance, distanceRawLineage, movingThreshold,
			movingThresholdRaw, distanceLineage, sbPropertyFilterSize;
	public final ImCalibration calibration;
	public final String[] flagTitles, additionalProperies;
	public final Criteria[] flagCriteria;
	public final String textLabel, sbPropertyName;
	public final Font fontLabel;
	public final boolean motionDescriptors, msdActive, msdResult;
	public final Range lifespan;
	public final Criteria criterium;
	public final boolean timeDivision;
	public final int timeDivisionDelta;
	public final double timeDivisionDistance;
	/**
	 * Unlike the fields above, these are not final and can be changed after construction.
	 */
	public boolean timeCorrectionActive;
	public boolean timePolarityActive;
	public int timePolarityMode;
	public double timePolarityTolerance;
	/**
	 * Starts as NaN in the constructor and is only given a value through setRawDistanceMax or
	 * setDistanceMax.
	 */
	public double distanceMax;
	public TypeParameters[] types;
	/**
	 * Nests a copy of the whole property set under the TRACKING key of the original. The copy has
	 * TYPES removed, and it has ACTIVE set from the old boolean TRACKING value.
	 */
	public static void convertToNewFormat(Property properties) {
		MJ.showWarning("");
		Property typeProperties = properties.duplicate();
		// The old TRACKING flag must be read here, before the set call below replaces that key
		// with the nested Property.
		boolean tracking = properties.getB("TRACKING", false);
		typeProperties.remove("TYPES");
		typeProperties.set("ACTIVE", tracking);
		properties.set("TRACKING", typeProperties);
	}

	public TrackingParameters(Property properties, ImCalibration calibration) {
		// A null map is replaced by an empty one, so every read below falls back to its default.
		final Property p = properties != null ? properties : new Property();
		active = p.getB("ACTIVE", false);
		// The calibration is dereferenced directly, so it must not be null. The next two lines
		// overwrite its frame rate and interval, which affects every other holder of the same
		// object. For example, TIME_RESOLUTION 4 gives frameInterval 0.25.
		this.calibration = calibration;
		this.calibration.fps = p.getD("TIME_RESOLUTION", 1);
		this.calibration.frameInterval = 1 / calibration.fps;
		mode = p.getI("TRACKING_MODE", 0);
		distance = p.getRange("DIST_MIN", "DIST_MAX", Double.NaN, Double.NaN);
		// Each Raw field is the calibrated value passed through calibration.getRawDistance. Any
		// NaN default carries through unless the key is set.
		distanceRaw = calibration.getRawDistance(distance);
		movingThreshold = p.getD("DIST_MOVING_THRESHOLD", Double.NaN);
		movingThresholdRaw = calibration.getRawDistance(movingThreshold);
		// Angles are stored in radians after conversion from the stored range.
		angle = Geometry.toRadian(p.getRange("ANGLE_MIN", "ANGLE_MAX",
				Double.NaN, Double.NaN));
		acceleration = p.getRange("ACCELERATION_MIN", "ACCELERATION_MAX",
				Double.NaN, Double.NaN);
		area = p.getRange("AREA_MIN", "AREA_MAX", Double.NaN, Double.NaN);
		intensity = p.getRange("INTENSITY_MIN", "INTENSITY_MAX", Double.NaN,
				Double.NaN);
		option = p.getB("TIME_OPTIONS", false);
		analysis = p.getB("TIME_ANALYSIS", false);
		// These analysis options are true only when TIME_ANALYSIS is also on. deltaMSD and
		// msdResult below are read regardless of it.
		motionDescriptors = analysis && p.getB("MOTION_DESCRIPTORS", false);
		typeDisplacement = analysis && p.getB("TYPE_DISPLACEMENT", false);
		typeDisplacementAdvanced = analysis
				&& p.getB("TYPE_DISPLACEMENT_ADVANCED", false);
		msdActive = analysis && p.getB("TYPE_DISPLACEMENT_MSD", false);
		deltaMSD = p.getI("TYPE_DISPLACEMENT_MSD_MAXLAG", 10);
		msdResult = p.getB("TYPE_DISPLACEMENT_MSD_RESULT", false);
		typeBehavior = p.getB("TYPE_BEHAVIOR", false);
		// A missing key also counts as "auto", because the default string is "auto". In that case
		// moving copies movingThreshold. Otherwise the key is read again as a number.
		if ("auto".equals(p.getS("MOVING_MIN", "auto"))) {
			moving = movingThreshold;
		} else {
			moving = p.getD("MOVING_MIN", Double.NaN);
		}
		confinement = p.getRange("CONFINEMENT_MIN", "CONFINEMENT_MAX", 0D,
				Double.NaN);
		movingRaw = calibration.getRawDistance(moving);
		// Only the upper bound of the confinement range is converted. Its default upper bound is
		// NaN.
		confinementRaw = calibration.getRawDistance(confinement.max);
		rotation = p.getRange("ROTATION_MIN", "ROTATION_MAX", 0D, Double.NaN);
		coordinateMode = p.getI("TRACKING_COORDINATE_MODE", 0);
		additionalProperies = p.getS("PROPERTIES", "").split(";");
		subRun = analysis && p.getB("SUBRUN_DETECTION", false);
		subRunLifeSpan = p.getI("SUBRUN_LIFESPAN", 1);
		sbResult = p.getB("SUBRUN_RESULT", true);
		sbDisplacement = p.getB("SUBRUN_DISPLACEMENT", false);
		sbDisplacementDirection = p
				.getB("SUBRUN_DISPLACEMENT_DIRECTION", false);
		sbDisplacementDistance = p.getB("SUBRUN_DISPLACEMENT_DISTANCE", false);
		direction = Geometry.toRadian(p.getRange("SUBRUN_DISPLACEMENT_DIRECTION_MIN",
				"SUBRUN_DISPLACEMENT_DIRECTION_MAX", 0D, 0D));
		sbRotation = p.getB("SUBRUN_ROTATION", false);
		sbRotationDirection = p.getB("SUBRUN_ROTATION_DIRECTION", false);
		sbRotationDistance = p.getB("SUBRUN_ROTATION_DISTANCE", false);
		sbPropertyName = p.getS("SUBRUN_PROPERTY_NAME", "");
		// Property-based sub-runs stay off when no property name is given, even if the switch is
		// set.
		sbProperty = p.getB("SUBRUN_PROPERTY", false) && sbPropertyName.length() > 0;
		sbPropertyRatio = p.getRange("SUBRUN_PROPERTY_RATIO_MIN", "SUBRUN_PROPERTY_RATIO_MAX", 1D, 1D);
		sbPropertyFilter = p.getI("SUBRUN_PROPERTY_FILTER", 0);
		sbPropertyFilterSize = p.getD("SUBRUN_PROPERTY_FILTER_SIZE", 1D);
		filterDelta = p.getI("TIME_FILTER_DELTA", 1);
		filterType = p.getI("TIME_FILTER_TYPE", 0);
		// For each display item, isColorActive gives the on/off state and getC gives the colour
		// under the same key.
		trajectory = p.isColorActive("TRAJECTORY_COLOR", false);
		colorTrajectoryR = p.isRandomColor("TRAJECTORY_COLOR");
		colorTrajectory = p.getC("TRAJECTORY_COLOR", Color.yellow);
		colorVectorVelocity = p.getC("VECTOR_VELOCITY", Color.yellow);
		vectorVelocity = p.isColorActive("VECTOR_VELOCITY", false);
		vectorAcceleration = p.isColorActive("VECTOR_ACCELERATION", false);
		colorVectorAcceleration = p.getC("VECTOR_ACCELERATION", Color.red);
		curvature = p.isColorActive("CURVATURE", false);
		colorCurvature = p.getC("CURVATURE", Color.cyan);
		// The linker needs both its colour switch and the advanced-centre displacement option.
		linker = p.isColorActive("TRAJECTORY_LINKER", false)
				&& p.getB("TYPE_DISPLACEMENT_ADVANCED_CENTER", false);
		colorLinker = p.getC("TRAJECTORY_LINKER", Color.cyan);
		textLabel = p.getS("TIME_LABEL", "");
		// A label is drawn only when its colour is active and the label text is not empty.
		label = p.isColorActive("TIME_LABEL_COLOR", false)
				&& textLabel.length() > 0;
		colorLabel = p.getC("TIME_LABEL_COLOR", Color.GREEN);
		offsetLabel = p.getI("TIME_LABEL_OFFSET", 2);
		fontLabel = (Font) p.get("TIME_LABEL_FONT", Font.decode("SansSerif"));
		markSize = p.getI("TIME_MARK_SIZE", 1);
		// These per-behaviour colours fall back to colorTrajectory, so that field must be assigned
		// before them.
		colorTrajectory1 = p.getC("TRAJECTORY_COLOR_MOVING", colorTrajectory);
		colorTrajectory2 = p
				.getC("TRAJECTORY_COLOR_DIFFUSING", colorTrajectory);
		colorTrajectory3 = p.getC("TRAJECTORY_COLOR_MOVING_CONFINED",
				colorTrajectory);
		colorTrajectory4 = p.getC("TRAJECTORY_COLOR_DIFFUSING_CONFINED",
				colorTrajectory);
		colorTrajectory5 = p.getC("TRAJECTORY_COLOR_NOT_MOVING",
				colorTrajectory);
		colorTrajectory6 = p.getC("TRAJECTORY_COLOR_MIXED", colorTrajectory);
		colorTrajectory7 = p.getC("TRAJECTORY_COLOR_ROTATING", colorTrajectory);
		type = analysis && p.getB("TYPE");
		types = TypeParameters.toArray(p.getArrayP("TYPES", new Property[0]));
		flag = analysis && p.getB("TIMEFLAG");
		// When the keys are missing, the flag titles, criteria and colours each default to arrays
		// of six null entries.
		flagTitles = (String[]) p.get("TIMEFLAG_OCCURENCE", new String[6]);
		flagCriteria = Criteria.toArray((String[]) p.get("TIMEFLAG_CRITERIUM",
				new String[6]));
		flagColors = (Color[]) p.get("TIMEFLAG_COLOR", new Color[6]);
		typeTrajectoryColor = p.getI("TRAJECTORY_COLOR_TYPE", 0);
		filter = option && p.getB("TIME_FILTER", false);
		criterium = new Criteria(p.getS("FILTER_CRITERIUM", ""));
		// Lifespan and the start and end frame windows default to the range zero to
		// Double.MAX_VALUE, which leaves them open.
		lifespan = p.getRange("LIFESPAN_MIN", "LIFESPAN_MAX", 0D, Double.MAX_VALUE);
		frameStart = p.getRange("START_MIN", "START_MAX", 0D, Double.MAX_VALUE);
		frameEnd = p.getRange("END_MIN", "END_MAX", 0D, Double.MAX_VALUE);
		lineage = analysis && p.getB("LINEAGE", false);
		lineageDivisionResult = p.getB("LINEAGE_DIVISION_RESULT", false);
		// This depends on distance being read first. For example, a distance range with max 10 and
		// no LINEAGE_DIST_MAX gives 10, and the delta ranges below then default to -5 to 5.
		distanceLineage = p.getD("LINEAGE_DIST_MAX", distance.max);
        orientationLineageMode = p.getI("LINEAGE_ORIENTATION_MODE", 0);
		distanceRawLineage = calibration.getRawDistance(distanceLineage);
		modeLineage = p.getI("LINEAGE_MODE", 0);
		deltaXLineage = p.getRange("LINEAGE_DELTAX_MIN", "LINEAGE_DELTAX_MAX",
				-distanceLineage / 2, distanceLineage / 2);
		deltaYLineage = p.getRange("LINEAGE_DELTAY_MIN", "LINEAGE_DELTAY_MAX",
				-distanceLineage / 2, distanceLineage / 2);
		deltaXRawLineage = calibration.getRawDistance(deltaXLineage);
		deltaYRawLineage = calibration.getRawDistance(deltaYLineage);
		lineageLinkerColor = p.getC("LINEAGE_LINKER_COLOR", Color.cyan);
		trajectoryMode = p.getI("TRAJECTORY_MODE", 0);
		boolean modification = p.getB("TIME_MODIFICATION", false);
		// Correction and division both need TIME_OPTIONS and TIME_MODIFICATION as well as their
		// own switch.
		timeCorrection = option && modification && p.getB("TIME_CORRECTION", false);
		timeCorrectionDelta = p.getI("TIME_CORRECTION_DELTA", 2);
		timeCorrectionDistance = p.getD("TIME_CORRECTION_DISTANCE", Double.NaN);
		timeCorrectionDistanceC = calibration.getRawDistance(timeCorrectionDistance);
		timeCorrectionAngle = p.getB("TIME_CORRECTION_ANGLE", true);
		timeCorrectionAcceleration = p.getB("TIME_CORRECTION_ACCELERATION", true);
		timeCorrectionArea = p.getB("TIME_CORRECTION_AREA", true);
		timeCorrectionIntensity = p.getB("TIME_CORRECTION_INTENSITY", true);
		timeCorrectionOverlap = p.getB("TIME_CORRECTION_OVERLAP", false);
		timeDivision = option && modification && p.getB("TIME_DIVISION", false);
		timeDivisionDelta = p.getI("TIME_DIVISION_DELTA", 2);
		// Read as a double, so fractional stored distances are kept.
		timeDivisionDistance = p.getD("TIME_DIVISION_DISTANCE", 2);
		timePolarityActive = option && p.getB("TIME_POLARITY", false);
		// The mode is forced to 0 whenever polarity is off, whatever is stored.
		timePolarityMode = timePolarityActive ? p.getI("TIME_POLARITY_MODE", 0) : 0;
		timePolarityTolerance = p.getD("TIME_POLARITY_TOLERANCE", 0D);
		filterAssociationRelative = analysis && p.getB("RELATIVE_FILTER", true);
		// The maximum distance is left unset here. Callers fill it in later through the setters.
		distanceMax = Double.NaN;
	}

	public ImCalibration getCalibration() {
		return calibration;
	}

	/**
	 * When random colouring is on, each call returns a new random colour rather than one fixed per
	 * trajectory.
	 */
	public Color getColorTrajectory() {
		if (colorTrajectoryR)
			return Property.getRandomColor();
		return colorTrajectory;
	}

	/**
	 * Treats the argument as a calibrated distance and stores its raw equivalent. Without a
	 * calibration, the value is stored unchanged.
	 */
	public void setRawDistanceMax(double distance) {
		distanceMax = calibration != null ? calibration.getRawDistance(distance) : distance;
	}
	
	/**
	 * Stores the value as is, with no calibration conversion.
	 */
	public void setDistanceMax(double max) {
		distanceMax = max;
	}
	
	public double getDistanceMax() {
		return distanceMax;
	}
	
	public boolean isActive() {
		return active;
	}

}
