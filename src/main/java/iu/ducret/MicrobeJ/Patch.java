/*
 * Finds patches along a cell contour. It takes a profile from a chosen channel's intensity or from
 * the signed curvature of the spline-fitted contour, then passes it through the axis's getProfile
 * with the chosen method. Each run of consecutive points inside both the position range and the
 * threshold range becomes a Patch. A patch carries its sub-contour ROI, mean profile value,
 * closing relative position, calibrated length and channel intensity.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;

public class Patch extends Feature {

	public static final String[] PATCH_SOURCE = new String[] { "Curvature", "Channel 1", "Channel 2",
			"Channel 3", "Channel 4" };

	public Patch(final String name, final Roi roi, final int position, final double value,
			final Parameter parameter) {
		super(name, roi, position, value, parameter);
	}

	@Override
	public String getTitle() {
		return "Patch";
	}

	public static String[] getSourceLabels() {
		return PATCH_SOURCE;
	}

	public static String[] getModeLabels(final int source) {
		return null;
	}

	public static Patch[] getPatches(final Axis axis, final ImageProcessor[] channels, final FeatureParameter parameter) {
		ArrayList<Patch> patches = new ArrayList<Patch>();
		DoublePolygon d = axis.get(Axis.CONTOUR);
		// With fewer than two contour points, or with no usable profile, the result is an empty
		// array.
		if (d != null && d.npoints >= 2) {
			DoublePolygon smooth = d.fitSplineForStraightening();
			int channelIndex = axis.getChannel();
			double[] profile = new double[0];
			String label = "";
			ImCalibration cal = parameter.getCalibration();
			Color color = parameter.getShape().display.boundary.getColor();
			// A non-negative channel index takes precedence over the source name. An index past
			// the channel count leaves the profile empty, so no patches are made. Profile width is
			// profileThickness when positive, else the rounded axis width.
			if (parameter.sourceChannelIndex >= 0) {
				int width = (int) Math.round(parameter.profileThickness > 0 ? parameter.profileThickness :
					axis.getWidth());
				if (parameter.sourceChannelIndex < channels.length) {
					channelIndex = parameter.sourceChannelIndex;
					profile = Profile.getProfile(channels[parameter.sourceChannelIndex], smooth, width,
							parameter.profileMethod);
				}
				label = "Intensity";
			} else if ("curvature".equals(parameter.source)) {
				profile = smooth.getSignedCurvature(parameter.profileDelta, true);
				label = "Curvature[" + cal.getFormattedUnit() + "]";
			}
			if (profile.length > 0) {
				profile = axis.getProfile(profile, parameter.method);
				if (parameter.isChartActive()) {
					FeaturePlot chart = new FeaturePlot("Patch " + parameter.source, "Relative Position",
							parameter.method == 0 ? label : "Ratio", profile, smooth,
							parameter.treshold, parameter.position);
					chart.setParent(axis.getParent());
					MJ.addDebugItems(chart);
				}
				// index holds the start of the open run, or -1 when none is open; count numbers
				// patches p1, p2 and so on.
				int index = -1;
				int count = 1;
				double sum = 0;
				// a patch is a run of consecutive points within the position range and threshold
				for (int i = 0; i < profile.length; i++) {
					double pos = (i / (double) profile.length);
					// The last point always fails this test, so any run still open is closed
					// there. With 10 points and points 7 to 9 in range, i=9 emits segment 7..9.
					// Its mean covers points 7 and 8 only, because copyOfRange excludes i.
					if (parameter.position.contains(pos) && profile[i] >= parameter.treshold.min
							&& profile[i] <= parameter.treshold.max && i < (profile.length - 1)) {
						if (index < 0) {
							index = i;
						}
					} else if (index >= 0) {
						DoublePolygon segment = smooth.sub(index, i);
						Roi r = segment.getRoi();
						r.setStrokeColor(color);
						r.setStrokeWidth(2.0f);
						double value = Geometry.mean(Arrays.copyOfRange(profile, index, i));
						Patch patch = new Patch("p" + count, r, axis.getPosition(), value, parameter);
						// A patch is a contour segment, so area and width are zeroed and only its
						// length is measured.
						patch.setArea(0);
						patch.setWidth(0);
						// Records the relative position of the run's closing point, not its start.
						patch.setRelativePosition(i / (double) profile.length);
						patch.setLength(cal.getDistance(segment.getLength(true)));
						if (channelIndex >= 0 && channelIndex < channels.length) {
							patch.setIntensity(channels[channelIndex]);
						}
						patch.updateShapeProperty();
						patches.add(patch);
						count++;
						index = -1;
					}
				}
			}
		}
		return patches.toArray(new Patch[] {});
	}

}
