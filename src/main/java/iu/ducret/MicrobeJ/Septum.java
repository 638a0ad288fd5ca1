/*
 * Finds septa along a cell's axis and represents each one as a Feature whose ROI is a transverse
 * line across the cell. getSepta fits a spline to the axis and samples either a channel intensity
 * profile or the width profile along it. It normalizes that profile and takes its maxima as
 * candidates. It keeps candidates whose relative position and raw profile value fall inside the
 * configured ranges, building one Septum for each transverse axis obtained. When charting is
 * active, the profile is also plotted with an arrow at each candidate that passed the position
 * filter.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;

public class Septum extends Feature {

	public static final String[] SEPTUM_SOURCE = { "Channel 1", "Channel 2", "Channel 3", "Channel 4" };

	/**
	 * The center is set to the polygon's second vertex; a one-point ROI leaves the center as the
	 * superclass constructor set it.
	 */
	public Septum(String name, Roi roi, int position, double index, Parameter params) {
		super(name, roi, position, index, params);
		DoublePolygon dp = new DoublePolygon(roi);
		if (dp.npoints > 1) {
			setCenter(dp.xpoints[1], dp.ypoints[1]);
		}
	}

	@Override
	public String getTitle() {
		return "Septum";
	}

	public static String[] getSourceLabels() {
		return SEPTUM_SOURCE;
	}

	/**
	 * Every type gets the intensity mode labels; sType is not consulted.
	 */
	public static String[] getModeLabels(int sType) {
		return FEATURE_MODE_INTENSITY;
	}

	public static Septum[] getSepta(Axis axis, ImageProcessor[] processors, FeatureParameter parameter) {
		ArrayList<Septum> list = new ArrayList<>();
		DoublePolygon axisPolygon = axis.get(Axis.AXIS);
		// An axis with fewer than two points cannot be splined, so an empty array is returned.
		if (axisPolygon == null || axisPolygon.npoints < 2) {
			return new Septum[0];
		}
		DoublePolygon splines = axisPolygon.fitSplineForStraightening();
		DoublePolygon boundary = parameter.profileBoundary ? axis.getBoundary() : null;
		double[] profile = {};
		boolean inversed = false;
		String yAxis = "";
		ImCalibration calibration = parameter.getCalibration();
		Color color = parameter.getShape().display.boundary.getColor();
		int septumChannelIndex = axis.getChannel();

		// A non-negative source channel selects an intensity profile, with thickness set to
		// profileThickness when positive and to the rounded axis width otherwise; a channel index
		// beyond processors leaves the profile empty, so no septa result.
		if (parameter.sourceChannelIndex >= 0) {
			int thickness = (int) Math.round(parameter.profileThickness > 0 ? parameter.profileThickness : axis.getWidth());
			if (parameter.sourceChannelIndex < processors.length) {
				septumChannelIndex = parameter.sourceChannelIndex;
				profile = Profile.getProfile(processors[parameter.sourceChannelIndex], splines, thickness,
						parameter.profileMethod, boundary);
			}
			inversed = parameter.mode == 1;
			yAxis = "Intensity";
		} else if ("width".equals(parameter.source)) {
			profile = axis.getWidths(splines, calibration);
			inversed = parameter.mode == 0;
			yAxis = "Width[" + calibration.getFormattedUnit() + "]";
		}
		if (profile.length > 0) {
			double[] curveProfile = axis.getProfile(profile, parameter.method);
			double[] normedProfile = inversed ? Geometry.normalizeInv(curveProfile) : Geometry.normalize(curveProfile);

			// Maxima are searched on the normalized profile, but the threshold test further down
			// uses the un-normalized curveProfile values.
			int[] indexes = Geometry.findMaxima(normedProfile, parameter.tolerance, true);
			// Relative positions run from 0 to 1: with 101 samples maxIndex is 100, so index 25
			// maps to 0.25 and is kept only if parameter.position contains 0.25.
			double maxIndex = normedProfile.length - 1;
			if (indexes.length > 0 && (parameter.position.min != 0 || parameter.position.min != 1)) {
				int[] validIndexes = new int[indexes.length];
				int c = 0;
				for (int i = 0; i < indexes.length; i++) {
					double normedIndex = indexes[i] / maxIndex;
					if (parameter.position.contains(normedIndex)) {
						validIndexes[c++] = indexes[i];
					}
				}
				indexes = Arrays.copyOf(validIndexes, c);
			}
			if (parameter.isChartActive()) {
				FeaturePlot featurePlot = new FeaturePlot("Septum " + parameter.source, "Relative Position",
						parameter.method == 0 ? yAxis : "Ratio", curveProfile, splines, parameter.treshold,
						parameter.position);
				featurePlot.setParent(axis.getParent());
				double[] xStart = new double[indexes.length];
				double[] yStart = new double[indexes.length];
				double[] xEnd = new double[indexes.length];
				double[] yEnd = new double[indexes.length];

				// Arrows start at the profile minimum, or its maximum when inverted, and end at
				// each candidate's profile value.
				double yStartPos = inversed ? Geometry.max(curveProfile) : Geometry.min(curveProfile);

				for (int j = 0; j < indexes.length; j++) {
					xStart[j] = xEnd[j] = ((double) indexes[j]) / curveProfile.length;
					yStart[j] = yStartPos;
					yEnd[j] = curveProfile[indexes[j]];
				}
				featurePlot.addArrows(xStart, yStart, xEnd, yEnd, color);
				MJ.addDebugItems(featurePlot);
			}
			// Numbering counts only septa actually created, so rejected candidates leave no gaps
			// in the names s1, s2 and so on.
			int count = 1;
			for (int i = 0; i < indexes.length; i++) {
				if (curveProfile[indexes[i]] >= parameter.treshold.min && curveProfile[indexes[i]] <= parameter.treshold.max) {
					DoublePolygon septumAxis = axis.getTranservalAxis(indexes[i], splines);
					if (septumAxis != null) {
						Roi r = septumAxis.getRoi();
						double length = septumAxis.getLength(true);
						r.setStrokeColor(color);
						Septum septum = new Septum("s" + count, r, axis.getPosition(), curveProfile[indexes[i]], parameter);
						// Area and length are zeroed, while the width is the calibrated length of
						// the transverse axis.
						septum.setArea(0);
						septum.setLength(0);
						septum.setRelativePosition(indexes[i] / maxIndex);
						septum.setWidth(calibration.getDistance(length));
						// Intensity is measured on the source channel, or on the axis channel when
						// no source channel was used, and only when that index lies within
						// processors.
						if (septumChannelIndex >= 0 && septumChannelIndex < processors.length) {
							septum.setIntensity(processors[septumChannelIndex]);
						}
						septum.updateShapeProperty();
						list.add(septum);
						count++;
					}
				}
			}
		}
		return list.toArray(new Septum[0]);
	}
}
