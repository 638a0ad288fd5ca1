/*
 * Extracts a cell pole from the cell contour and its axis. getPoleAxes walks from the start of the
 * axis, measuring transversal widths, until a mode-dependent stop. It returns the walked stretch,
 * reversed, and the transversal at the stop as the pole base. getPolePolygon cuts the pole cap out
 * of the contour along that base. The constructor derives origin, tip, center, width and length
 * from these. Eccentricity is computed lazily from the cap, and per-channel signals can be
 * attached afterwards.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Overlay;
import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.Serializable;
import java.util.Arrays;

public class Pole implements Serializable {

	private int index;
	private final DoublePolygon pPole;
	public final FloatPoint origin;
	public final FloatPoint center;
	public final FloatPoint tip;
	public final float width;
	public final float length;
	/**
	 * Excluded from serialization; being null after reading, it is recomputed on the next
	 * getEccentricity call.
	 */
	private transient double[] ecentricity;
	protected Signal[] signal;

	public static final int MODE_BASIC = -1;
	public static final int MODE_DEFAULT = 0;
	public static final int MODE_EQUIDISTANT = 1;
	public static final int MODE_WIDTH = 2;

	public static final double RESOLUTION = 0.5;

	public static final String[] MODE_NAME = new String[] { "Default", "Equidistant", "Width" };

	public Pole(final DoublePolygon p, final DoublePolygon slope, final int mode, final double minDist) {
		this(p, slope, mode, minDist, RESOLUTION);
	}

	public Pole(final DoublePolygon p, final DoublePolygon slope, final int mode, final double minDist,
			final double resolution) {
		// A non-positive resolution falls back to RESOLUTION.
		DoublePolygon[] axis = getPoleAxes(mode, p, slope, minDist, (resolution <= 0 ? RESOLUTION : resolution));
		// Without an axis of at least two points, the pole gets default points and NaN length and
		// width.
		if (axis[0] != null && axis[0].npoints > 1) {
			// Because the walked stretch was reversed, origin is the stop point inside the cell
			// and tip is the first point of slope.
			origin = new FloatPoint(axis[0].xpoints[0], axis[0].ypoints[0]);
			tip = new FloatPoint(axis[0].xpoints[axis[0].npoints - 1], axis[0].ypoints[axis[0].npoints - 1]);
			center = new FloatPoint((origin.x + tip.x) / 2, (origin.y + tip.y) / 2);
			// Width is the distance between the two ends of the base transversal, or NaN when that
			// transversal is missing.
			width = (float) (axis.length > 1 && axis[1] != null && axis[1].npoints > 1 ? Geometry.getDist(
					axis[1].getFirst(), axis[1].getLast()) : Float.NaN);
			length = (float) Geometry.getDist(tip, origin);
		} else {
			origin = new FloatPoint();
			tip = new FloatPoint();
			center = new FloatPoint();
			length = Float.NaN;
			width = Float.NaN;
		}
		// MODE_BASIC skips the contour cut, leaving the polygon null, so getRoi then returns null.
		pPole = (mode != MODE_BASIC ? getPolePolygon(p, axis) : null);
		this.signal = null;
	}

	public void setIndex(final int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public DoublePolygon getPolygon() {
		return pPole;
	}

	/**
	 * Four entries sample angles of 90, 60, 30 and 0 degrees from the origin-to-tip line, with da
	 * = pi/6. Entry 0 uses the two contour ends as each side's reference length l0, and the last
	 * entry uses the tip. The middle entries project at plus and minus the angle onto the contour.
	 * Each entry is the mean of both sides' distance ratios. Without a polygon of more than two
	 * points, all entries are 1.
	 */
	public double[] getEccentricity() {
		if (ecentricity == null) {
			ecentricity = new double[4];
			double[] r = { -1, 1 };
			double[] d = new double[2];
			double[] l0 = new double[2];
			double[] res = new double[2];
			double da = Math.PI / 2 / (ecentricity.length - 1);
			if (pPole != null && pPole.npoints > 2) {
				// Leaves out the trailing point, the base midpoint appended by getPolePolygon.
				DoublePolygon shape = pPole.sub(0, pPole.npoints - 2);
				// Reversing by the sign of the angle keeps the contour ends on fixed sides,
				// matching the signs in r.
				if (Geometry.getSignedAngle(tip, origin, shape.getFirst()) > 0) {
					shape.reverse();
				}
				// distances from the origin at decreasing angles, relative to the ends of the pole contour
				for (int i = 0; i < ecentricity.length; i++) {
					double a = Math.PI / 2 - i * da;
					for (int j = 0; j < 2; j++) {
						FloatPoint p = null;
						if (i == 0) {
							p = j == 0 ? shape.getFirst() : shape.getLast();
						} else if (i == ecentricity.length - 1) {
							p = tip;
						} else {
							p = DoublePolygon.getProjection(origin, tip, shape, r[j] * a);
						}
						d[j] = Geometry.getDist(origin, p);
						if (i == 0) {
							l0[j] = d[j];
						}
						res[j] = d[j] / l0[j];
					}
					ecentricity[i] = Geometry.mean(res);
				}
			} else {
				Arrays.fill(ecentricity, 1);
			}
		}
		return ecentricity;
	}

	public Roi getRoi() {
		DoublePolygon d = getPolygon();
		return (d != null ? d.getRoi() : null);
	}

	public void setToOverlay(final Overlay overlay, final Color color, final double width, final boolean freeHand) {
		if (freeHand) {
			// Freehand mode draws the cap as an open polyline, then closes it with a separate
			// straight segment joining its two ends.
			DoublePolygon poly = pPole.duplicate(DoublePolygon.POLYLINE);
			poly.resize(-1);
			overlay.add(poly.getRoi("", color, width, true));
			DoublePolygon p = new DoublePolygon(DoublePolygon.POLYLINE);
			p.addPoint(poly, 0);
			p.addPoint(poly, poly.npoints - 1);
			overlay.add(p.getRoi("", color, width, false));
		} else {
			overlay.add(pPole.getRoi("", color, width, false));
		}
	}

	public void setSignal(final int index, final ImageProcessor ip, final int measurements,
			final Statistics stats) {
		setSignal(index, Boundary.getSignal(ip, getRoi(), measurements, stats));
	}

	/**
	 * The array grows to index+1 when needed and keeps earlier entries. With length 1,
	 * setSignal(3, s) gives length 4, with slots 1 and 2 null.
	 */
	public void setSignal(final int index, final Signal signal) {
		if (this.signal == null) {
			this.signal = new Signal[index + 1];
		}
		this.signal = (index >= this.signal.length ? Arrays.copyOf(this.signal, index + 1) : this.signal);
		this.signal[index] = signal;
	}

	public IntensityValue getIntensityValue() {
		// Uses the mean of slot 0; NaN when no signal is stored there.
		double value = (signal != null && signal.length > 0 && signal[0] != null) ? signal[0].mean : Double.NaN;
		return new IntensityValue(value, signal);
	}

	public static DoublePolygon[] getPoleAxes(final int mode, final DoublePolygon shape, final DoublePolygon slope,
			final double minDist, final double resolution) {
		DoublePolygon[] axis = new DoublePolygon[2];
		// Needs a contour and a slope of more than two points. A slope longer than 2*minDist is
		// cut to its first half or so: 11 points give sub(0, 6).
		if (shape != null && slope.npoints > 2) {
			DoublePolygon s;
			if (slope.getLength() > 2 * minDist) {
				s = slope.sub(0, (int) Math.ceil(slope.npoints / 2) + 1);
			} else {
				s = slope.duplicate();
			}
			s.interpolate(resolution);
			double[] dist = new double[s.npoints];
			double[] width = new double[s.npoints];
			double[] slopes = new double[s.npoints];
			DoublePolygon[] axes = new DoublePolygon[s.npoints];
			int last = 0;
			Arrays.fill(dist, Double.NaN);
			Arrays.fill(width, Double.NaN);
			Arrays.fill(slopes, Double.NaN);
			dist[0] = 0d;
			// walk along the axis until the pole limit is reached according to the mode
			for (int i = 1; i < s.npoints; i++) {
				int index = -1;
				// dist is the cumulative path length. width is the transversal chord length, set
				// only when the chord has three points. slopes is the width change per distance
				// since the last valid width, and slopes2 is the change of that slope.
				dist[i] = dist[i - 1] + Geometry.getDist(s.xpoints[i], s.ypoints[i], s.xpoints[i - 1], s.ypoints[i - 1]);
				axes[i] = Axis.getTranservalAxis(i, s, shape);
				width[i] = (axes[i].npoints == 3 ? axes[i].getLength(true) : Double.NaN);
				slopes[i] = (!Double.isNaN(width[last]) ? (width[i] - width[last])
						/ (dist[i] - dist[last]) : Double.NaN);
				double slopes2 = (!Double.isNaN(slopes[i]) && i > 1 ? (slopes[i] - slopes[last])
						/ (dist[i] - dist[last]) : Double.NaN);
				// EQUIDISTANT stops at a valid width once the distance reaches half that width or
				// the width reaches minDist. WIDTH stops at distance minDist/2 or at a valid width
				// of at least minDist. Other modes stop where slopes2 turns positive or at
				// minDist/2. If nothing stops the walk, both axes stay null.
				switch (mode) {
					case MODE_EQUIDISTANT:
						index = (!Double.isNaN(width[i]) && (dist[i] >= width[i] / 2 || width[i] >= minDist) ? i : -1);
						break;
					case MODE_WIDTH:
						index = ((dist[i] >= minDist / 2 || !Double.isNaN(width[i]) && width[i] >= minDist) ? i : -1);
						break;
					default:
						index = (!Double.isNaN(slopes2) && slopes2 > 0) ? i : (dist[i] >= minDist / 2 ? i : -1);
				}
				if (index >= 0) {
					axis[0] = s.sub(0, index);
					axis[0].reverse();
					axis[1] = (axes[index] != null ? axes[index].duplicate() : null);
					break;
				}
				last = (!Double.isNaN(width[i]) ? i : last);
			}
		}
		return axis;
	}

	/**
	 * Needs a base chord of at least three points. The contour is split at the chord's first end,
	 * and that piece again at its third point. The part whose farthest point lies nearer the tip
	 * is kept and closed through the chord's middle point. Otherwise an empty polygon is returned,
	 * not null.
	 */
	public static DoublePolygon getPolePolygon(final DoublePolygon shape, final DoublePolygon axis[]) {
		if (shape != null && shape.npoints > 0 && axis != null && axis[0] != null && axis[0].npoints > 0
				&& axis[1] != null && axis[1].npoints > 2) {
			DoublePolygon[] split = shape.split(axis[1].xpoints[0], axis[1].ypoints[0]);
			if (split.length > 0 && split[0].npoints > 0) {
				DoublePolygon[] pole = split[0].split(axis[1].xpoints[2], axis[1].ypoints[2]);
				if (pole.length > 1) {
					double x = axis[0].xpoints[axis[0].npoints - 1],
							y = axis[0].ypoints[axis[0].npoints - 1];
					DoublePolygon poleShape = (pole[0].getMaxDist(x, y) > pole[1].getMaxDist(x, y) ? pole[1] : pole[0]);
					poleShape.addPoint(axis[1].xpoints[1], axis[1].ypoints[1]);
					poleShape.setType(DoublePolygon.POLYGON);
					return poleShape;
				}
			}
		}
		return new DoublePolygon();
	}

	public double getDistWith(final double x, final double y) {
		return (Double.isNaN(origin.x) || Double.isNaN(origin.y) ? Double.NaN : Geometry.getDist(x, y, origin.x,
				origin.y));
	}

	public double getCenterDistWith(final double x, final double y) {
		return (Double.isNaN(center.x) || Double.isNaN(center.y) ? Double.NaN : Geometry.getDist(x, y, center.x,
				center.y));
	}

	public double getCenterDistWith(final Pole pole) {
		return (Double.isNaN(center.x) || Double.isNaN(center.y) || pole == null ? Double.NaN : Geometry.getDist(
				pole.center.x, pole.center.y, center.x, center.y));
	}

	public double getTipDistWith(final double x, final double y) {
		return (Double.isNaN(tip.x) || Double.isNaN(tip.y) ? Double.NaN : Geometry.getDist(x, y, tip.x, tip.y));
	}

}
