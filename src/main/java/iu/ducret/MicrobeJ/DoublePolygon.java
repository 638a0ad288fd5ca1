/*
 * Stores a sequence of float vertices and treats it as a closed polygon, an open polyline or a
 * loose point set, with the geometry built on top: length, area, centroid, curvature, orthogonal
 * projection, line crossings, resampling, smoothing, splitting, simplification and outline
 * construction. Vertices live in xpoints and ypoints, and only the first npoints entries count
 * because addPoint keeps spare capacity. Most methods branch on type, which setType derives from
 * an ImageJ Roi code, while typeRoi keeps the code that getRoi later hands to PolygonRoi. The
 * transient roi built by getRoi also acts as a validity flag: cached bounds and length are reused
 * only while it is non-null, so methods such as set, addPoint, translate and reverse reset it to
 * null. Instances convert to and from ImageJ rois, FloatPolygon and java.awt.Polygon, and store
 * and load serialize one instance to a file.
 */
package iu.ducret.MicrobeJ;

import ij.IJ;
import ij.gui.EllipseRoi;
import ij.gui.Line;
import ij.gui.OvalRoi;
import ij.gui.Plot;
import ij.gui.PointRoi;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.measure.CurveFitter;
import ij.measure.SplineFitter;
import ij.process.FloatPolygon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Serialized with the default field layout. writeObject trims the arrays to npoints first, and the
 * transient roi and bounds come back null after reading, so cached length and bounds are ignored
 * until getRoi builds a new roi.
 */
public class DoublePolygon implements Serializable {

	/**
	 * Count of valid vertices. xpoints and ypoints can be longer because addPoint keeps spare
	 * capacity, so loops and copies in this class are bounded by npoints, not by the array length.
	 */
	public int npoints;
	public float[] xpoints;
	public float[] ypoints;
	/**
	 * Set only by getBoundary, to the requested maximum width and the centre-line length including
	 * the rounded tips; scale multiplies both by its ratio.
	 */
	public float w;
	public float l;

	/**
	 * Cache for getLength(), trusted only while roi is non-null and the value is not NaN. getRoi
	 * sets it to NaN when it must build a new roi, and scale resets it.
	 */
	private double length;
	/**
	 * type (POLYGON, POLYLINE or POINT) steers the geometry, while typeRoi is the Roi code handed
	 * to PolygonRoi in getRoi, so a LINE or FREELINE keeps its own ImageJ type although it is
	 * measured as a polyline.
	 */
	private int type, typeRoi;
	private boolean splineFit;
	private String name;
	private DoublePolygon[] holes;
	private int position;
	private int slice;
	private int frame;
	private Color strokeColor;
	private Color fillColor;
	private double strokeWidth;
	/**
	 * Last Roi built by getRoi. A non-null value also tells getLength and getFloatBounds that
	 * their cached values still match the points, which is why methods that move or replace points
	 * set it back to null.
	 */
	private transient Roi roi;
	/**
	 * Cached result of calculateBounds. addPoint clears it, and getFloatBounds recomputes it
	 * whenever roi is null or recalculation is requested.
	 */
	private transient Rectangle2D.Float bounds;

	/**
	 * Smallest distance a new point must keep from the neighbour at its insertion end for the
	 * distance-checked addPoint to accept it.
	 */
	public static final double EPSILON = 0.0001;
	/**
	 * These three codes equal Roi.POLYLINE, Roi.POLYGON and Roi.POINT, so setType accepts them
	 * like any other Roi type code.
	 */
	public static final int POLYLINE = 6;
	public static final int POLYGON = 2;
	public static final int POINT = 10;

	/**
	 * Options for resize. With a positive amount RESIZE_FROM_END extends the end and any other
	 * option the start; with a negative amount RESIZE_FROM_END removes points from the start and
	 * the default removes them from the end. RESIZE_FROM_CENTER acts on both ends.
	 */
	public static final int RESIZE_FROM_START = 1;
	public static final int RESIZE_FROM_END = 2;
	public static final int RESIZE_FROM_CENTER = 3;

	/**
	 * Selectors for the static simplify; an unknown value runs the same radial distance rule as
	 * SIMPLIFY_RADIAL_DISTANCE.
	 */
	public static final int SIMPLIFY_RADIAL_DISTANCE = 0;
	public static final int SIMPLIFY_REUMANN_WITKAM = 1;
	public static final int SIMPLIFY_DOUGLAS_PEUKER = 2;
	public static final int SIMPLIFY_NUMBER_POINT = 3;
	public static final int SIMPLIFY_EVERY_POINT = 4;
	public static final int SIMPLIFY_DISTANCE = 5;
	public static final int SIMPLIFY_FIRST_LAST = 6;

	private static final long serialVersionUID = 1L;

	public DoublePolygon() {
		this(POLYGON);
	}

	/**
	 * Builds an empty polygon: the main constructor copies the ten-slot arrays down to npoints,
	 * here zero, so the first addPoint grows them to two slots.
	 */
	public DoublePolygon(int type) {
		this(new float[10], new float[10], 0, type);
	}

	public DoublePolygon(float[] xpoints, float[] ypoints) {
		this(xpoints, ypoints, -1, POLYLINE);
	}

	public DoublePolygon(int[] xpoints, int[] ypoints, int type) {
		this(DoublePolygon.toFloatArray(xpoints), DoublePolygon.toFloatArray(ypoints), -1, type);
	}

	public DoublePolygon(double[] xpoints, double[] ypoints) {
		this(xpoints, ypoints, POLYLINE);
	}

	public DoublePolygon(double[] xpoints, double[] ypoints, int type) {
		this(DoublePolygon.toFloatArray(xpoints), DoublePolygon.toFloatArray(ypoints), -1, type);
	}

	public DoublePolygon(float[] xpoints, float[] ypoints, int type) {
		this(xpoints, ypoints, -1, type);
	}

	/**
	 * A negative npoints means the shorter array length. setType runs first so the type is fixed
	 * before points arrive; set copies the arrays, padding with zeros through Arrays.copyOf if
	 * npoints exceeds their length.
	 */
	public DoublePolygon(float[] xpoints, float[] ypoints, int npoints, int type) {
		setType(type);
		set(xpoints, ypoints, npoints >= 0 ? npoints : Math.min(xpoints.length, ypoints.length));
	}

	public DoublePolygon(Polygon polygon) {
		this(polygon, POLYGON);
	}

	/**
	 * A null polygon leaves an empty instance of the given type.
	 */
	public DoublePolygon(Polygon polygon, int type) {
		this(type);
		if (polygon != null)
			set(polygon.xpoints, polygon.ypoints, polygon.npoints);
	}

	public DoublePolygon(FloatPolygon polygon) {
		this(polygon, POLYGON);
	}

	public DoublePolygon(FloatPolygon polygon, int type) {
		this(type);
		if (polygon != null)
			set(polygon.xpoints, polygon.ypoints, polygon.npoints);
	}

	public DoublePolygon(Roi roi) {
		this(roi, roi != null ? roi.getType() : Roi.POLYGON);
	}

	/**
	 * Points come from the static getFloatPolygon, so ovals and rectangles are turned into vertex
	 * lists before setType maps their Roi code to POLYGON; a null roi gives an empty polygon.
	 */
	public DoublePolygon(Roi roi, int type) {
		this(getFloatPolygon(roi), type);

		if (roi != null) {
			name = roi.getName();
			// Roi positions are 1-based; position, slice and frame are stored 0-based, and getRoi
			// adds 1 to slice and frame again.
			position = roi.getPosition() - 1;
			frame = roi.getTPosition() - 1;
			slice = roi.getZPosition() - 1;
			strokeColor = roi.getStrokeColor();
			// A roi without a Stroke object is recorded with width 0 rather than its reported
			// stroke width.
			strokeWidth = roi.getStroke() != null ? roi.getStrokeWidth() : 0;

			splineFit = isSplineFit(roi);
		}
	}

	public boolean isSplineFit() {
		return splineFit;
	}

	public static boolean isSplineFit(Roi roi) {
		return (roi instanceof PolygonRoi) ? ((PolygonRoi) roi).isSplineFit() : false;
	}

	/**
	 * Ovals become a sampled circle using the half-width as radius, so the height is ignored.
	 * Rectangles become their four corners in clockwise screen order, straight lines their two end
	 * points. Other types use the roi's own float polygon, which for spline-fit rois is the fitted
	 * curve.
	 */
	public static FloatPolygon getFloatPolygon(Roi roi) {
		if (roi == null)
			return new FloatPolygon();

		int type = roi.getType();
		if (type == Roi.OVAL) {
			Rectangle2D r = roi.getFloatBounds();
			double rx = Math.abs(r.getWidth() / 2);
			double ry = Math.abs(r.getHeight() / 2);
			// The oval is sampled with interval 0.5; a roi 6 pixels wide (radius 3) yields 36
			// points, starting at the leftmost point.
			return getOvalPolygon(r.getX() + rx, r.getY() + ry, rx, 0.5);
		} else if (type == Roi.RECTANGLE) {
			Rectangle2D r = roi.getFloatBounds();
			FloatPolygon poly = new FloatPolygon();
			poly.addPoint(r.getX(), r.getY());
			poly.addPoint(r.getX() + r.getWidth(), r.getY());
			poly.addPoint(r.getX() + r.getWidth(), r.getY() + r.getHeight());
			poly.addPoint(r.getX(), r.getY() + r.getHeight());
			return poly;
		} else if (type == Roi.LINE) {
			return ((Line) roi).getFloatPoints();
		}
		if (isSplineFit(roi)) {
			return roi.getFloatPolygon();
		}
		return roi.getFloatPolygon();
	}

	public DoublePolygon(ArrayList<Point2D.Double> points) {
		this(points, POLYGON);
	}

	/**
	 * Points go through the distance-checked addPoint, so a point within EPSILON of the previous
	 * one is dropped unless type is POINT.
	 */
	public DoublePolygon(ArrayList<Point2D.Double> points, int type) {
		this(type);
		for (Point2D.Double p : points)
			addPoint(p.x, p.y);
	}

	public final void set(DoublePolygon polygon) {
		set(polygon.xpoints, polygon.ypoints, polygon.npoints);
	}

	public final void set(FloatPolygon polygon) {
		set(polygon.xpoints, polygon.ypoints, polygon.npoints);
	}

	/**
	 * Copies the arrays, so later edits to the caller's arrays do not reach this polygon. The type
	 * stays as it was, and clearing roi invalidates the cached length and bounds.
	 */
	public final void set(float[] xpoints, float[] ypoints, int npoints) {
		this.npoints = npoints;
		this.xpoints = Arrays.copyOf(xpoints, npoints);
		this.ypoints = Arrays.copyOf(ypoints, npoints);
		roi = null;
	}

	/**
	 * Reads the first npoints entries, which must exist in both arrays, and narrows them to float.
	 */
	public final void set(double[] xpoints, double[] ypoints, int npoints) {
		this.xpoints = new float[npoints];
		this.ypoints = new float[npoints];
		for (int i = 0; i < npoints; i++) {
			this.xpoints[i] = (float) xpoints[i];
			this.ypoints[i] = (float) ypoints[i];
		}
		this.npoints = npoints;
		roi = null;
	}

	public final void set(int[] xpoints, int[] ypoints, int npoints) {
		this.xpoints = new float[npoints];
		this.ypoints = new float[npoints];
		for (int i = 0; i < npoints; i++) {
			this.xpoints[i] = xpoints[i];
			this.ypoints[i] = ypoints[i];
		}
		this.npoints = npoints;
		roi = null;
	}

	/**
	 * Out-of-range indices yield the no-argument FloatPoint instead of throwing; getFirst and
	 * getLast do the same on an empty polygon.
	 */
	public FloatPoint getPoint(int i) {

		return i >= 0 && i < npoints ? new FloatPoint(xpoints[i], ypoints[i]) : new FloatPoint();
	}

	public FloatPoint getLast() {

		return npoints > 0 ? new FloatPoint(xpoints[npoints - 1], ypoints[npoints - 1]) : new FloatPoint();
	}

	public FloatPoint getFirst() {

		return npoints > 0 ? new FloatPoint(xpoints[0], ypoints[0]) : new FloatPoint();
	}

	/**
	 * Null points and indices outside 0..npoints-1 are ignored, so setLast on an empty polygon
	 * does nothing.
	 */
	public void set(int i, FloatPoint p) {
		if (p == null || i < 0 || i >= npoints)
			return;

		xpoints[i] = p.x;
		ypoints[i] = p.y;
	}

	public void setFirst(FloatPoint p) {

		set(0, p);
	}

	public void setLast(FloatPoint p) {

		set(npoints - 1, p);
	}

	public void setHoles(DoublePolygon[] h) {
		holes = h;
	}

	public DoublePolygon[] getHoles() {
		// Never returns null: a missing hole array comes back as an empty one.
		return holes != null ? holes : new DoublePolygon[0];
	}

	public boolean containsHoles() {
		return holes != null ? holes.length > 0 : false;
	}

	public void concatenate(DoublePolygon p) {
		// Works on a copy so the caller's polygon is never reversed.
		p = p.duplicate();

		if (type == POLYLINE || type == POLYGON) {

			// getTipDist orders its four distances as start-start, start-end, end-start, end-end.
			// Each case reverses whichever polygons are needed so this polygon's last vertex meets
			// p's first vertex before p is appended; index 1 (this start nearest p's end), for
			// instance, reverses both.
			int minIndex = Geometry.minIndex(getTipDist(this, p));

			switch (minIndex) {
			case 0:
				reverse();
				addPoint(p);
				break;
			case 1:
				reverse();
				p.reverse();
				addPoint(p);
				break;
			case 2:
				addPoint(p);
				break;
			case 3:
				p.reverse();
				addPoint(p);
				break;
			}
		} else if (type == POINT) {

			// Point sets are joined without reordering; addPoint skips the EPSILON check for POINT
			// type, so coincident points survive.
			addPoint(p);
		}
	}

	/**
	 * Records the code in typeRoi, then maps it: rectangle, oval, polygon and freehand codes
	 * become POLYGON with typeRoi forced to Roi.POLYGON, line codes become POLYLINE, Roi.POINT
	 * becomes POINT, and every other code falls back to POLYGON.
	 */
	public final void setType(int type) {

		this.typeRoi = type;

		switch (type) {
		case Roi.RECTANGLE: // roi always converted to poly
		case Roi.OVAL: // roi always converted to poly
			this.type = POLYGON;
			this.typeRoi = Roi.POLYGON;
			break;
		case Roi.POLYGON:
		case Roi.FREEROI:
			this.typeRoi = Roi.POLYGON;
			this.type = POLYGON;
			break;
		case Roi.LINE:
		case Roi.POLYLINE:
		case Roi.FREELINE:
			this.type = POLYLINE;
			break;
		case Roi.POINT:
			this.type = POINT;
			break;
		default:
			this.type = POLYGON;
			break;
		}
	}

	public boolean contains(FloatPoint p) {

		return contains(p.x, p.y);
	}

	/**
	 * Even-odd ray casting over every edge, including the closing edge from the last vertex to the
	 * first, so a polyline is tested as if closed; POINT type always gives false. For square
	 * (0,0),(2,0),(2,2),(0,2) and point (1,1) only the edge at x=2 toggles, so the point is
	 * inside.
	 */
	public boolean contains(double x, double y) {

		boolean contains = false;

		if (type != POLYLINE && type != POLYGON)
			return contains;

		for (int i = 0, j = npoints - 1; i < npoints; j = i++) {

			// The strict > on both ends keeps horizontal edges out of the division and counts a
			// vertex lying exactly on the scan line for only one of its two edges.
			if (((ypoints[i] > y) != (ypoints[j] > y))
					&& (x < ((xpoints[j] - xpoints[i]) * (y - ypoints[i]) / (ypoints[j] - ypoints[i]) + xpoints[i]))) {

				contains = !contains;
			}
		}
		return contains;
	}

	public boolean overlaps(Roi roi) {
		return overlaps(new DoublePolygon(roi));
	}

	/**
	 * A quick reject on integer bounding boxes comes first, with this polygon's box recomputed.
	 * For POLYGON, overlap means some vertex of poly lies inside this polygon; for POLYLINE it
	 * delegates to poly.cross(this); POINT type gives false.
	 */
	public boolean overlaps(DoublePolygon poly) {

		if (!overlaps(poly.getBounds(), getBounds(true)))
			return false;

		if (type == DoublePolygon.POLYGON) {
			for (int i = 0; i < poly.npoints; i++) {
				if (contains(poly.xpoints[i], poly.ypoints[i]))
					return true;
			}
		} else if (type == DoublePolygon.POLYLINE) {
			if (npoints > 1)
				return poly.cross(this);
		}
		return false;
	}

	public static boolean overlaps(Rectangle target, Rectangle source) {

		return overlaps(target, source, 0);
	}

	/**
	 * The -margin terms cancel, leaving 2*margin of slack in each comparison: with margin 1, boxes
	 * separated by a gap of 2 still overlap. With margin 0, boxes that only touch count as
	 * overlapping because the tests use <=.
	 */
	public static boolean overlaps(Rectangle target, Rectangle source, int margin) {
		return (target.x - margin <= source.x - margin + (source.width + 2 * margin)
				&& source.x - margin <= target.x - margin + (target.width + 2 * margin)
				&& target.y - margin <= source.y - margin + (source.height + 2 * margin)
				&& source.y - margin <= target.y - margin + (target.height + 2 * margin));
	}

	/**
	 * Tests vertices only, against the closed box, and returns true at the first vertex found
	 * inside.
	 */
	public boolean overlaps(double minX, double minY, double maxX, double maxY) {

		for (int i = 0; i < npoints; i++) {
			if (xpoints[i] >= minX && xpoints[i] <= maxX && ypoints[i] >= minY && ypoints[i] <= maxY)
				return true;
		}
		return false;
	}

	public double[] getOverlapArea(DoublePolygon poly) {

		return getOverlapArea(poly, 1D);
	}

	public double[] getOverlapArea(DoublePolygon poly, double res) {

		return getOverlapArea(this, poly, res);
	}

	/**
	 * Returns {samples inside both, samples inside p1, samples inside p2}, each sample adding res.
	 * Samples lie on a grid of step res over the union of both integer boxes, far edges included.
	 * All entries are NaN when either polygon is null or the boxes do not meet; with res 1 the
	 * values count integer lattice points.
	 */
	public static double[] getOverlapArea(DoublePolygon p1, DoublePolygon p2, double res) {

		double[] overlap = new double[3];
		Arrays.fill(overlap, Double.NaN);

		if (p1 == null || p2 == null)
			return overlap;

		Rectangle b1 = p1.getBounds(), b2 = p2.getBounds();

		if (!overlaps(b1, b2))
			return overlap;

		Arrays.fill(overlap, 0.0);
		double minX = Math.floor(Math.min(b1.x, b2.x));
		double minY = Math.floor(Math.min(b1.y, b2.y));
		double maxX = Math.ceil(Math.max(b1.x + b1.width, b2.x + b2.width));
		double maxY = Math.ceil(Math.max(b1.y + b1.height, b2.y + b2.height));

		for (double i = minX; i <= maxX; i += res) {
			for (double j = minY; j <= maxY; j += res) {

				boolean b11 = p1.contains(i, j);
				boolean b21 = p2.contains(i, j);

				overlap[0] += b11 && b21 ? res : 0D;
				overlap[1] += b11 ? res : 0D;
				overlap[2] += b21 ? res : 0D;
			}
		}
		return overlap;
	}

	public Rectangle getBounds() {

		return getBounds(false);
	}

	/**
	 * Floors the corner and ceils width and height separately: x 1.5 with width 2.2 becomes x 1
	 * with width 3.
	 */
	public Rectangle getBounds(boolean recalculate) {

		Rectangle2D.Float r = getFloatBounds(recalculate);
		return new Rectangle((int) Math.floor(r.x), (int) Math.floor(r.y), (int) Math.ceil(r.width),
				(int) Math.ceil(r.height));
	}

	public Rectangle2D.Float getFloatBounds() {

		return getFloatBounds(false);
	}

	/**
	 * The cached box is reused only while roi is non-null and recalculate is false; otherwise it
	 * is rebuilt from the points and stored.
	 */
	public Rectangle2D.Float getFloatBounds(boolean recalculate) {

		bounds = bounds != null && roi != null && !recalculate ? bounds : calculateBounds(xpoints, ypoints, npoints);
		return bounds;
	}

	/**
	 * Copies exactly npoints entries so the FloatPolygon never sees spare capacity.
	 */
	public FloatPolygon getFloatPolygon() {

		float[] xs = new float[npoints];
		float[] ys = new float[npoints];
		for (int i = 0; i < npoints; i++) {
			xs[i] = xpoints[i];
			ys[i] = ypoints[i];
		}
		return new FloatPolygon(xs, ys);
	}

	/**
	 * Rounds to integers and drops points equal to the one before. The first point is always
	 * added.
	 */
	public DoublePolygon getIntPolygon() {

		int[] xs = new int[npoints];
		int[] ys = new int[npoints];

		DoublePolygon p = new DoublePolygon(type);
		for (int i = 0; i < npoints; i++) {
			// Math.round on a float gives an int: (0.2,0.1),(0.4,0.3),(1.2,0.1) round to
			// (0,0),(0,0),(1,0), leaving the two points (0,0) and (1,0).
			xs[i] = Math.round(xpoints[i]);
			ys[i] = Math.round(ypoints[i]);
			if (i == 0 || xs[i] != xs[i - 1] || ys[i] != ys[i - 1])
				p.addPoint(xs[i], ys[i]);
		}
		return p;
	}

	/**
	 * Arrays are sized by this polygon's npoints, but only the de-duplicated points of p are
	 * filled and counted in the result.
	 */
	public Polygon getPolygon() {

		DoublePolygon p = getIntPolygon();
		int[] x = new int[npoints];
		int[] y = new int[npoints];
		for (int i = 0; i < p.npoints; i++) {
			x[i] = (int) p.xpoints[i];
			y[i] = (int) p.ypoints[i];
		}

		return new Polygon(x, y, p.npoints);
	}

	public double[][] points() {

		return points(false);
	}

	/**
	 * xy true gives npoints rows of {x, y}; false gives two rows, all x values and then all y
	 * values.
	 */
	public double[][] points(boolean xy) {

		double[][] p;
		if (xy) {
			p = new double[npoints][2];
			for (int i = 0; i < npoints; i++) {
				p[i][0] = xpoints[i];
				p[i][1] = ypoints[i];
			}
		} else {
			p = new double[2][];
			p[0] = toDoubleArray(Arrays.copyOf(xpoints, npoints));
			p[1] = toDoubleArray(Arrays.copyOf(ypoints, npoints));
		}
		return p;
	}

	public float[] getXpoints() {
		return Arrays.copyOf(xpoints, npoints);
	}

	public float[] getYpoints() {
		return Arrays.copyOf(ypoints, npoints);
	}

	public ArrayList<Point2D.Double> getPoints() {

		ArrayList<Point2D.Double> list = new ArrayList<Point2D.Double>();

		for (int i = 0; i < npoints; i++) {
			list.add(new Point2D.Double(xpoints[i], ypoints[i]));
		}
		return list;
	}

	/**
	 * Min and max start at opposite float extremes so the first point sets both; with no points
	 * the result is an empty rectangle at the origin.
	 */
	private static Rectangle2D.Float calculateBounds(float[] xpoints, float[] ypoints, int npoints) {

		if (npoints > 0) {

			float minX = Float.MAX_VALUE;
			float minY = Float.MAX_VALUE;
			float maxX = -Float.MAX_VALUE;
			float maxY = -Float.MAX_VALUE;

			for (int i = 0; i < npoints; i++) {
				float x = xpoints[i];
				minX = Math.min(minX, x);
				maxX = Math.max(maxX, x);
				float y = ypoints[i];
				minY = Math.min(minY, y);
				maxY = Math.max(maxY, y);
			}
			return new Rectangle2D.Float(minX, minY, maxX - minX, maxY - minY);

		} else
			return new Rectangle2D.Float();
	}

	/**
	 * Appends without the EPSILON check, so repeated points are kept.
	 */
	public final void add(double x, double y) {
		addPoint(x, y, false, false);
	}

	public final void add(float[] xp, float[] yp) {
		int n = Math.min(xp.length, yp.length);
		for (int i = 0; i < n; i++) {
			add(xp[i], yp[i]);
		}
	}

	public final void addPoint(double x, double y) {
		addPoint(x, y, false);
	}

	public void addPoint(double x, double y, boolean before) {
		addPoint(x, y, before, true);
	}

	/**
	 * Inserts at the front when before is true, otherwise appends. When the arrays are full they
	 * grow to (npoints+1)*2 slots; a front insert always reallocates so the copy can shift the old
	 * points up one slot. Clearing bounds and roi drops both caches.
	 */
	public void addPoint(double x, double y, boolean before, boolean checkDist) {

		if (checkEpsilon(checkDist, x, y, before)) {
			if (npoints == xpoints.length || before) {
				float[] tmp = new float[(npoints + 1) * 2];
				System.arraycopy(xpoints, 0, tmp, before ? 1 : 0, npoints);
				xpoints = tmp;
				tmp = new float[(npoints + 1) * 2];
				System.arraycopy(ypoints, 0, tmp, before ? 1 : 0, npoints);
				ypoints = tmp;
			}
			xpoints[before ? 0 : npoints] = (float) x;
			ypoints[before ? 0 : npoints] = (float) y;
			npoints++;
			bounds = null;
			roi = null;
		}
	}

	/**
	 * Returns false only when checking is requested, points exist, type is not POINT and the new
	 * point is within EPSILON of the first point (front insert) or the last point (append).
	 */
	public boolean checkEpsilon(boolean checkDist, double x, double y, boolean before) {

		if (checkDist && npoints > 0 && type != POINT) {
			int index = before ? 0 : npoints - 1;
			if (Geometry.getDist(xpoints[index], ypoints[index], x, y) > EPSILON)
				return true;
			else
				return false;
		}
		return true;
	}

	public void addPoint(int x, int y) {

		addPoint((double) x, (double) y);
	}

	public void addPoint(FloatPoint p) {

		addPoint(p, false);
	}

	public void addPoint(FloatPoint p, boolean before) {

		if (p != null)
			addPoint(p.x, p.y, before);
	}

	/**
	 * Appends each vertex with the EPSILON check, so poly's first vertex is skipped when it
	 * coincides with this polygon's last one.
	 */
	public void addPoint(DoublePolygon poly) {

		for (int i = 0; i < poly.npoints; i++) {
			addPoint(poly.xpoints[i], poly.ypoints[i]);
		}
	}

	public void addPoint(DoublePolygon poly, int index) {

		addPoint(poly, index, false);
	}

	/**
	 * A null polygon or an index outside poly's points adds nothing.
	 */
	public void addPoint(DoublePolygon poly, int index, boolean before) {

		if (poly != null)
			if (index >= 0 && index < poly.npoints)
				addPoint(poly.xpoints[index], poly.ypoints[index], before);
	}

	/**
	 * Needs at least one existing point, which starts the cubic. The path is flattened with
	 * flatness 0.05; the flattening iterator gives only move and line segments, whose end point
	 * sits in buffer[0] and buffer[1], so the leading move to the start point is caught by the
	 * test below.
	 */
	public void addBezierPoint(double cx1, double cy1, double cx2, double cy2, double x, double y) {

		Path2D.Double path = new Path2D.Double();
		path.moveTo(xpoints[npoints - 1], ypoints[npoints - 1]);
		path.curveTo(cx1, cy1, cx2, cy2, x, y);

		PathIterator pi = path.getPathIterator(new AffineTransform(), 0.05);

		float[] buffer = new float[6];
		while (!pi.isDone()) {
			pi.currentSegment(buffer);

			// Skips a vertex only when it equals the last point.
			if (buffer[0] != xpoints[npoints - 1] || buffer[1] != ypoints[npoints - 1]) {
				addPoint(buffer[0], buffer[1]);
			}
			pi.next();
		}
	}

	public void trim() {

		xpoints = Arrays.copyOf(xpoints, npoints);
		ypoints = Arrays.copyOf(ypoints, npoints);
	}

	/**
	 * The cubic runs from (x2,y2) to (x3,y3) only. (x1,y1) and (x4,y4) are outer neighbours
	 * reflected through the end points to give the control points, so the curve leaves each end
	 * along the line from its neighbour: x1 0 and x2 1 give a control x of 2.
	 */
	public static DoublePolygon getBezierCurve(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {

		DoublePolygon line = new DoublePolygon(POLYLINE);
		double bx1 = 2 * x2 - x1;
		double by1 = 2 * y2 - y1;
		double bx2 = 2 * x3 - x4;
		double by2 = 2 * y3 - y4;

		// pull the control points back when the tangents cross
		double[] inter = getIntersection(x2, y2, bx1, by1, x3, y3, bx2, by2);
		// inter[2] is 1 when the line through the first tangent meets the second tangent segment
		// inside its bounding box; each control point then moves to the midpoint between its end
		// point and that crossing.
		if (inter[2] == 1) {
			bx1 = (inter[0] + x2) / 2;
			by1 = (inter[1] + y2) / 2;
			bx2 = (inter[0] + x3) / 2;
			by2 = (inter[1] + y3) / 2;
		}

		Path2D.Double path = new Path2D.Double();
		path.moveTo(x2, y2);
		path.curveTo(bx1, by1, bx2, by2, x3, y3);

		PathIterator pi = path.getPathIterator(new AffineTransform(), 0.05);

		float[] buffer = new float[6];
		while (!pi.isDone()) {
			pi.currentSegment(buffer);
			// Uses the distance-checked addPoint, so consecutive flattened vertices closer than
			// EPSILON merge.
			line.addPoint(buffer[0], buffer[1]);
			pi.next();
		}
		return line;
	}

	/**
	 * Out-of-range indices change no point, but roi is cleared either way.
	 */
	public void setPoint(int i, double x, double y) {
		if (i >= 0 && i < npoints) {
			xpoints[i] = (float) x;
			ypoints[i] = (float) y;
		}
		roi = null;
	}

	public DoublePolygon duplicate() {

		return duplicate(type);
	}

	/**
	 * Copies the points, name, slice, frame, position, stroke colour and stroke width; the copy's
	 * typeRoi is rebuilt from the type argument.
	 */
	public DoublePolygon duplicate(int type) {

		DoublePolygon d = new DoublePolygon(xpoints, ypoints, npoints, type);

		d.name = name;
		d.slice = slice;
		d.frame = frame;
		d.position = position;
		d.strokeColor = strokeColor;
		d.strokeWidth = strokeWidth;

		return d;
	}

	/**
	 * Square root of 4*pi*area over the closed perimeter squared: 1 for a circle and about 0.886
	 * for a square.
	 */
	public double getCircularity() {

		return Math.sqrt((4 * Math.PI) * getArea() / Math.pow(getPerimeter(), 2));
	}

	/**
	 * Always includes the closing edge, even for a polyline.
	 */
	public double getPerimeter() {
		return getLength(false);
	}

	public double getLength() {

		// Polylines are measured open and polygons closed; the stored value serves later calls
		// only while roi stays non-null.
		length = !Double.isNaN(length) && roi != null ? length : getLength(type == POLYLINE);
		return length;
	}

	public double getLength(boolean openArc) {

		double length = 0;
		if ((type == POLYLINE || type == POLYGON) && npoints > 1) {

			for (int i = 1; i < npoints; i++)
				length += Geometry.getDist(xpoints[i], ypoints[i], xpoints[i - 1], ypoints[i - 1]);

			if (!openArc)
				length += Geometry.getDist(xpoints[0], ypoints[0], xpoints[npoints - 1], ypoints[npoints - 1]);

		}
		return length;
	}

	/**
	 * Arc length from the first vertex to each vertex: (0,0),(3,4),(3,5) gives {0, 5, 6}.
	 */
	public double[] getCumulatedDistance() {

		double[] diff = new double[npoints];
		diff[0] = 0;

		if (npoints > 0) {
			for (int i = 1; i < npoints; i++) {
				diff[i] = diff[i - 1] + Geometry.getDist(xpoints[i - 1], ypoints[i - 1], xpoints[i], ypoints[i]);
			}
		}
		return diff;
	}

	/**
	 * Clamps the range to 0..npoints-1 and sums the edges from a to b without wrapping; b at or
	 * below a gives 0.
	 */
	public double getLength(int start, int end) {
		double length = 0;

		if (type != POLYLINE && type != POLYGON)
			return length;

		int a = Math.max(0, start);
		int b = Math.min(npoints - 1, end);

		if (npoints > 1) {
			for (int i = a + 1; i <= b; i++)
				length += Geometry.getDist(xpoints[i], ypoints[i], xpoints[i - 1], ypoints[i - 1]);
		}
		return length;
	}

	public double getMeanCurvature(int delta) {

		return Geometry.mean(getCurvature(delta));
	}

	public double[] getCurvature() {

		return getCurvature(1);
	}

	public double[] getCurvature(int delta) {

		return getCurvature(delta, false);
	}

	public double[] getCurvature(int delta, boolean cyclic) {

		return getCurvature(delta, cyclic, true);
	}

	public double[] getSignedCurvature(int delta, boolean cyclic) {

		return getCurvature(delta, cyclic, false);
	}

	/**
	 * Here inv is passed on as unsign: true returns magnitudes, false keeps the sign.
	 */
	public double[] getCurvature(int delta, boolean cyclic, boolean inv) {

		return getCurvature(delta, cyclic, inv, 0, npoints);
	}

	public double[] getCurvature(int delta, boolean cyclic, boolean unsign, int indexStart, int indexEnd) {

		return getCurvature(delta, cyclic, unsign, indexStart, indexEnd, 1);
	}

	/**
	 * Per-vertex inverse radius of the circle through vertex i and the vertices delta positions
	 * before and after it, divided by scale. Every entry starts as NaN and stays NaN for collinear
	 * triples, for indices outside indexStart..indexEnd-1, and everywhere when npoints is not
	 * above 2*delta.
	 */
	public double[] getCurvature(int delta, boolean cyclic, boolean unsign, int indexStart, int indexEnd, double scale) {

		double[] crv = new double[npoints];

		FloatPoint c1 = null;
		boolean invCurv = false;

		int start = Math.max(indexStart, 0);
		int end = Math.min(indexEnd, npoints);

		Arrays.fill(crv, Double.NaN);

		if ((type == POLYLINE || type == POLYGON) && npoints > delta * 2) {

			for (int i = start; i < end; i++) {

				crv[i] = Double.NaN;
				// Neighbour indices wrap: npoints 10, delta 2 and vertex 0 use vertices 8 and 2.
				// An open polyline uses wrapped windows only when cyclic is true.
				int i1 = i - delta >= 0 ? i - delta : npoints + i - delta;
				int i2 = i + delta < npoints ? i + delta : i + delta - npoints;

				if ((i >= delta && i < npoints - delta) || cyclic || type == POLYGON) {

					FloatPoint c = getCurvatureCenter(xpoints[i1], ypoints[i1], xpoints[i], ypoints[i], xpoints[i2], ypoints[i2]);

					if (!Double.isNaN(c.x)) {

						double a = Geometry.getSignedAngle(xpoints[i1], ypoints[i1], xpoints[i], ypoints[i], c.x, c.y);
						double r = 1 / (scale * Geometry.getDist(xpoints[i], ypoints[i], c.x, c.y));

						// The sign reference is fixed once, at the first vertex with a circle: c1
						// is that vertex moved toward its centre by the fraction r, a distance of
						// 1/scale, and whether c1 lies inside this polygon sets invCurv for every
						// later vertex.
						if (c1 == null) {
							c1 = new FloatPoint(xpoints[i] * (1 - r) + c.x * r, ypoints[i] * (1 - r) + c.y * r);
							invCurv = a >= 0 && contains(c1) ? true : false;
						}

						// Vertices whose turn agrees with the reference get a negative value
						// before Geometry.cutoff with 0.001 is applied.
						boolean sameSide = (a >= 0) ^ invCurv;
						r = Geometry.cutoff(sameSide ? -r : r, 0.001);

						crv[i] = unsign ? Math.abs(r) : r;
					}
				}
			}
		}
		return crv;
	}

	/**
	 * Turning angle at each vertex from the neighbours delta positions away, mapped by
	 * getInvAngle, with NaN where no window fits. When the polygon is too short for the window,
	 * three or more points get one value at the middle vertex from the first, middle and last
	 * points; fewer points get pi there.
	 */
	public double[] getAngularity(int delta, boolean cyclic, int indexStart, int indexEnd) {

		double[] ang = new double[npoints];

		int start = Math.max(indexStart, 0);
		int end = Math.min(indexEnd, npoints);

		Arrays.fill(ang, Double.NaN);

		int nPointSkeleton = (npoints - 1) / 2;

		if (type == POLYLINE || type == POLYGON) {

			if (npoints > delta * 2) {

				for (int i = start; i < end; i++) {

					ang[i] = Double.NaN;
					int i1 = i - delta >= 0 ? i - delta : npoints + i - delta;
					int i2 = i + delta < npoints ? i + delta : i + delta - npoints;

					if ((i >= delta && i < npoints - delta) || cyclic || type == POLYGON) {

						double a = Geometry.getSignedAngle(xpoints[i1], ypoints[i1], xpoints[i], ypoints[i], xpoints[i2], ypoints[i2]);
						ang[i] = getInvAngle(a);
					}
				}
			} else if (npoints > 2) {

				double a = Geometry.getSignedAngle(xpoints[0], ypoints[0], xpoints[nPointSkeleton], ypoints[nPointSkeleton], xpoints[npoints - 1], ypoints[npoints - 1]);
				ang[nPointSkeleton] = getInvAngle(a);
			} else {

				ang[nPointSkeleton] = Math.PI;
			}
		}

		// checks if ang have to be signed -1 (backward direction)
		double med = Geometry.median(ang);

		return med >= 0 ? ang : Geometry.reverseSign(ang);
	}

	/**
	 * Maps a signed angle to its difference from pi, keeping the sign: pi gives 0, pi/2 gives
	 * pi/2, and -3*pi/4 gives -pi/4.
	 */
	private double getInvAngle(double a) {
		a = a >= 0 ? Math.PI - a : -(Math.PI - Math.abs(a));
		return a;
	}

	/**
	 * Circumcentre of the three points. For (0,1),(1,0),(0,-1), a1 and a2 are 0 and k is -4, so
	 * the centre is (0,0).
	 */
	public static FloatPoint getCurvatureCenter(double x1, double y1, double x2, double y2, double x3, double y3) {

		double dx1 = (x2 - x1);
		double dy1 = (y2 - y1);
		double dx2 = (x3 - x1);
		double dy2 = (y3 - y1);
		double a1 = dx1 * (x1 + x2) + dy1 * (y1 + y2);
		double a2 = dx2 * (x1 + x3) + dy2 * (y1 + y3);
		double k = 2 * (dx1 * (y3 - y2) - dy1 * (x3 - x2));

		// k is zero for collinear points, where no circle exists; the no-argument FloatPoint is
		// returned and callers test its x with isNaN.
		if (k != 0) {
			double xk = (dy2 * a1 - dy1 * a2) / k;
			double yk = (dx1 * a2 - dx2 * a1) / k;
			return new FloatPoint(xk, yk);
		} else {
			return new FloatPoint();
		}
	}

	/**
	 * Distance from the middle point to the circumcentre; 0 when the points are collinear.
	 */
	public static double getCurvatureRadius(double x1, double y1, double x2, double y2, double x3, double y3) {

		FloatPoint c = getCurvatureCenter(x1, y1, x2, y2, x3, y3);
		double r = 0;
		if (!Double.isNaN(c.x)) {
			r = Geometry.getDist(x2, y2, c.x, c.y);
		}
		return r;
	}

	public static double getCurvature(double x1, double y1, double x2, double y2, double x3, double y3) {

		return getCurvature(x1, y1, x2, y2, x3, y3, 1);
	}

	public static double getCurvature(FloatPoint p1, FloatPoint p2, FloatPoint p3) {

		return getCurvature(p1, p2, p3, 1);
	}

	public static double getCurvature(FloatPoint p1, FloatPoint p2, FloatPoint p3, double scale) {

		return getCurvature(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y, scale);
	}

	/**
	 * Inverse circumradius divided by scale; 0 when the points are collinear.
	 */
	public static double getCurvature(double x1, double y1, double x2, double y2, double x3, double y3, double scale) {

		FloatPoint c = getCurvatureCenter(x1, y1, x2, y2, x3, y3);
		double d = 0;
		if (!Double.isNaN(c.x)) {
			d = 1 / (scale * Geometry.getDist(x2, y2, c.x, c.y));
		}

		return d;
	}

	/**
	 * Open path length over the straight distance between the end vertices: (0,0),(3,4),(6,0)
	 * gives 10/6, about 1.67. NaN when the ends coincide or fewer than two points exist; 0 for
	 * POINT type.
	 */
	public double getSinuosity() {

		if (type != POLYLINE && type != POLYGON) {
			return 0D;
		}

		double euclid = npoints > 1 ? Geometry.getDist(xpoints[0], ypoints[0], xpoints[npoints - 1], ypoints[npoints - 1]) : 0d;
		double length = getLength(true);
		double o = length > 0 && euclid > 0 ? length / euclid : Double.NaN;

		return o;
	}

	/**
	 * Swaps in place and returns this for chaining.
	 */
	public DoublePolygon reverse() {

		for (int i = 0; i < npoints / 2; i++) {
			float x = xpoints[i];
			xpoints[i] = xpoints[npoints - i - 1];
			xpoints[npoints - i - 1] = x;

			float y = ypoints[i];
			ypoints[i] = ypoints[npoints - i - 1];
			ypoints[npoints - i - 1] = y;
		}

		roi = null;

		return this;
	}

	/**
	 * Window of 2*delta points starting delta before index; the point at index+delta is excluded.
	 * POLYGON windows wrap (npoints 6, index 0, delta 2 gives 4,5,0,1) while other types clip at
	 * the ends. An index out of range gives an empty polygon.
	 */
	public DoublePolygon subDelta(int index, int delta) {

		DoublePolygon p = new DoublePolygon(type);

		if (index >= 0 && index < npoints) {

			if (type == POLYGON) {
				for (int d = 0; d < 2 * delta; d++) {
					int i = index + d - delta;
					i = i < 0 ? npoints + i : i;
					i = i >= npoints ? i - npoints : i;
					p.addPoint(xpoints[i], ypoints[i]);
				}
			} else {

				for (int i = Math.max(0, index - delta); i < Math.min(npoints, index + delta); i++) {
					p.addPoint(xpoints[i], ypoints[i]);
				}
			}
		}
		return p;
	}

	/**
	 * Returns an open POLYLINE. For POLYGON it walks forward from indexStart to indexEnd
	 * inclusive, wrapping past the last vertex: npoints 6, start 4, end 1 gives 4,5,0,1, and equal
	 * indices give one point. Other types take the inclusive range between the smaller and larger
	 * index, clamped.
	 */
	public DoublePolygon sub(int indexStart, int indexEnd) {

		if (type == POLYGON) {

			// Indices outside 0..npoints return a copy of the whole polygon; an index equal to
			// npoints is read as 0.
			if (indexStart < 0 || indexStart > npoints || indexEnd < 0 || indexEnd > npoints)
				return duplicate();

			float[] subXpoints = new float[npoints];
			float[] subYpoints = new float[npoints];

			int i = 0;
			int index = indexStart < npoints && indexStart >= 0 ? indexStart : 0;
			int endIndex = indexEnd < npoints && indexEnd >= 0 ? indexEnd : 0;

			while (index < endIndex || index > endIndex) {
				subXpoints[i] = xpoints[index];
				subYpoints[i] = ypoints[index];
				i++;
				index++;
				index = index >= npoints ? index - npoints : index;
			}
			subXpoints[i] = xpoints[index];
			subYpoints[i] = ypoints[index];

			// ++i turns the last written slot into a count.
			return new DoublePolygon(Arrays.copyOf(subXpoints, ++i), Arrays.copyOf(subYpoints, i), POLYLINE);
		} else {

			if (indexStart == indexEnd) {
				DoublePolygon p = new DoublePolygon(POLYLINE);
				p.addPoint(xpoints[indexStart], ypoints[indexStart]);

				return p;
			}

			int min = Math.min(indexStart, indexEnd);
			int max = Math.max(indexStart, indexEnd) + 1;

			int from = min < 0 ? 0 : min;
			int to = max > npoints ? npoints : max;

			return new DoublePolygon(Arrays.copyOfRange(xpoints, from, to), Arrays.copyOfRange(ypoints, from, to), POLYLINE);
		}
	}

	public DoublePolygon sub(FloatPoint start, FloatPoint end) {

		return sub(start != null ? start.x : Double.NaN, start != null ? start.y : Double.NaN, end != null ? end.x : Double.NaN, end != null ? end.y : Double.NaN);
	}

	/**
	 * For a polyline, both end points are projected onto the path and the vertices strictly
	 * between the two projected segment indices are kept, reversed when the start projects after
	 * the end, then the given end points are attached. A missing projection falls back to the
	 * first or last vertex. Other types return a copy.
	 */
	public DoublePolygon sub(double startX, double startY, double endX, double endY) {

		if (type == POLYLINE) {

			ProjectionPoint pStart = getProjectionOrthogonal(startX, startY);
			ProjectionPoint pEnd = getProjectionOrthogonal(endX, endY);
			int index1 = !pStart.isEmpty() ? pStart.index : 0;
			int index2 = !pEnd.isEmpty() ? pEnd.index : npoints - 1;
			int indexStart = Math.min(index1, index2);
			int indexEnd = Math.max(index1, index2);

			DoublePolygon sub;
			if (Math.abs(indexEnd - indexStart) > 2) {
				sub = sub(indexStart + 1, indexEnd - 1);

				if (index1 > index2)
					sub.reverse();

				sub.addPoint(startX, startY, true);
				sub.addPoint(endX, endY);
			} else {
				// Indices two or fewer apart keep only the two given points, in a polygon of the
				// default POLYGON type.
				sub = new DoublePolygon();
				sub.addPoint(startX, startY, true);
				sub.addPoint(endX, endY);
			}

			return sub;

		} else {
			return duplicate();
		}
	}

	public DoublePolygon[] split(FloatPoint p) {
		return split(p.x, p.y);
	}

	// split polygon with orthogonal projection
	public DoublePolygon[] split(double x, double y) {

		// The point is accepted when it projects onto a segment or lies within 0.1 of the path;
		// otherwise the result is this polygon itself, not a copy.
		ProjectionPoint p = getProjectionOrthogonal(x, y);

		if (p.isEmpty() || !(p.isOnSegment() || p.projection < 0.1))
			return new DoublePolygon[] { this };

		// Reopens the ring at the projected point: the open result starts and ends there and runs
		// through every vertex, beginning after the projected edge and wrapping round.
		if (type == POLYGON) {
			int splitIndex = p.index + 1;
			DoublePolygon sub = new DoublePolygon(POLYLINE);
			sub.addPoint(p.x, p.y);

			for (int i = splitIndex; i < npoints; i++)
				sub.addPoint(xpoints[i], ypoints[i]);

			// Runs up to the vertex that starts the split edge.
			for (int i = 0; i < splitIndex; i++)
				sub.addPoint(xpoints[i], ypoints[i]);

			sub.addPoint(p.x, p.y);

			return new DoublePolygon[] { sub };

		} else if (type == POLYLINE) {
			// (0,0),(2,0),(4,0) split at (3,0.05) projects to (3,0) on edge 1, giving
			// (0,0),(2,0),(3,0) and (3,0),(4,0).
			DoublePolygon[] subs = new DoublePolygon[2];
			subs[0] = sub(0, p.index);
			subs[0].addPoint(p.x, p.y);
			subs[1] = sub(p.index + 1, npoints - 1);
			subs[1].addPoint(p.x, p.y, true);

			return subs;
		}

		return new DoublePolygon[] { this };
	}

	public DoublePolygon[] split(int index) {
		return split(new int[] { index });
	}

	/**
	 * Cuts at vertex indices; every piece is a POLYLINE. An empty pivot array or empty polygon
	 * returns this polygon itself.
	 */
	public DoublePolygon[] split(int[] pivots) {

		ArrayList<DoublePolygon> list = new ArrayList<DoublePolygon>();

		int startIndex = 0;
		if (pivots.length <= 0 || npoints <= 0)
			return new DoublePolygon[] { this };
		if (type == POLYGON) {

			// Sorts the caller's array in place.
			Arrays.sort(pivots);
			float[] tmpX = new float[npoints + 1];
			float[] tmpY = new float[npoints + 1];

			// tmp is the ring rotated to start at the first pivot, with that vertex repeated at
			// the end, and each piece runs from one pivot to the next inclusive. With npoints 6
			// and pivots {1,4} the pieces are v1..v4 and v4,v5,v0,v1.
			for (int i = 0; i <= npoints; i++) {
				int index = i + pivots[0] < npoints ? i + pivots[0] : i + pivots[0] - npoints;
				tmpX[i] = xpoints[index];
				tmpY[i] = ypoints[index];
			}

			for (int s = 0; s < pivots.length; s++) {

				int endIndex = s < pivots.length - 1 ? pivots[s + 1] - pivots[0] : npoints;

				if (startIndex != endIndex) {
					DoublePolygon p = new DoublePolygon(Arrays.copyOfRange(tmpX, startIndex, endIndex + 1), Arrays.copyOfRange(tmpY, startIndex, endIndex + 1), POLYLINE);
					list.add(p);
					startIndex = endIndex;
				}
			}

		} else {

			// A sentinel pivot npoints closes the last piece. Pieces are [start, pivot) and the
			// next starts one before the pivot, so neighbours share a vertex: npoints 6 and pivot
			// 3 give v0..v2 and v2..v5.
			pivots = Arrays.copyOf(pivots, pivots.length + 1);
			pivots[pivots.length - 1] = npoints;

			for (int s = 0; s < pivots.length; s++) {

				if (startIndex != pivots[s]) {
					DoublePolygon p = new DoublePolygon(Arrays.copyOfRange(xpoints, startIndex, pivots[s]), Arrays.copyOfRange(ypoints, startIndex, pivots[s]), POLYLINE);
					list.add(p);
					startIndex = pivots[s] - 1;
				}
			}
		}
		return list.toArray(new DoublePolygon[0]);
	}

	/**
	 * Extrapolates one point past an end. Straight lines x(t) and y(t) are fitted to at most the
	 * five vertices nearest that end, placed at t = delta..delta+4, and evaluated at t = 0: x
	 * values 0,1,2,3,4 from the start with delta 2 fit x = t - 2, giving -2. The point goes to the
	 * front when start is true.
	 */
	public void addProjectedPoint(boolean start, int delta) {

		int maxIndex = 5;
		int size = maxIndex < npoints ? maxIndex : npoints;
		double[] t = new double[size];
		double[] x = new double[size];
		double[] y = new double[size];

		for (int i = 0; i < t.length; i++) {
			t[i] = delta + i;
			x[i] = start ? xpoints[i] : xpoints[npoints - 1 - i];
			y[i] = start ? ypoints[i] : ypoints[npoints - 1 - i];
		}
		CurveFitter cfX = new CurveFitter(t, x);
		CurveFitter cfY = new CurveFitter(t, y);
		cfX.doFit(CurveFitter.STRAIGHT_LINE);
		cfY.doFit(CurveFitter.STRAIGHT_LINE);
		addPoint(cfX.f(cfX.getParams(), 0), cfY.f(cfY.getParams(), 0), start);
	}

	public void resize(int amount) {
		resize(RESIZE_FROM_START, amount);
	}

	/**
	 * Positive amounts add one extrapolated point per chosen end through addProjectedPoint.
	 * Negative amounts remove |amount| points, leaving an empty polygon with ten-slot arrays when
	 * nothing would remain.
	 */
	public void resize(int option, int amount) {

		if (amount > 0) {
			switch (option) {
			case RESIZE_FROM_END:
				addProjectedPoint(false, amount);
				break;
			case RESIZE_FROM_CENTER:
				addProjectedPoint(false, amount);
				addProjectedPoint(true, amount);
				break;
			default:
				addProjectedPoint(true, amount);
			}
		} else if (amount < 0) {

			amount = Math.abs(amount);

			int start, end;
			switch (option) {
			case RESIZE_FROM_END:
				start = amount;
				end = npoints;
				break;
			case RESIZE_FROM_CENTER:
				start = amount;
				end = npoints - amount;
				break;
			default:
				start = 0;
				end = npoints - amount;
				break;
			}

			if (end - start > 0) {
				xpoints = Arrays.copyOfRange(xpoints, start, end);
				ypoints = Arrays.copyOfRange(ypoints, start, end);
				npoints = xpoints.length;
			} else {
				xpoints = new float[10];
				ypoints = new float[10];
				npoints = 0;
			}
		}
		roi = null;
		return;
	}

	/**
	 * Returns a POLYLINE copy with a point added beyond each end, f/2 away along the end segment's
	 * direction: (0,0),(2,0) with f 2 becomes (-1,0),(0,0),(2,0),(3,0).
	 */
	public DoublePolygon extend(double f) {
		DoublePolygon out = new DoublePolygon(POLYLINE);
		if (npoints > 1) {
			FloatPoint p = getProjectionPoint(xpoints[1], ypoints[1], xpoints[0], ypoints[0], Math.PI, f);
			out.addPoint(p);
		}
		for (int i = 0; i < npoints; i++) {
			out.addPoint(xpoints[i], ypoints[i]);
		}
		if (npoints > 1) {
			FloatPoint p = getProjectionPoint(xpoints[npoints - 2], ypoints[npoints - 2], xpoints[npoints - 1], ypoints[npoints - 1], Math.PI, f);
			out.addPoint(p);
		}
		return out;
	}

	/**
	 * Returns a POLYLINE cut back by f of arc length at each end, or a POLYLINE copy when 2f
	 * reaches the length. (0,0),(4,0),(8,0),(12,0) with f 2 gives (2,0),(4,0),(8,0),(10,0): the
	 * first cut is interpolated on edge 0, the second on edge 2.
	 */
	public DoublePolygon skrink(double f) {
		double length = getLength(true);

		if (f * 2 < length) {
			DoublePolygon newP = new DoublePolygon(POLYLINE);
			double pos = 0;
			double startAt = f;
			double endAt = length - f;

			for (int i = 0; i < npoints - 1; i++) {
				double dist = Geometry.getDist(xpoints[i], ypoints[i], xpoints[i + 1], ypoints[i + 1]);
				if (pos >= startAt && pos <= endAt) {
					newP.addPoint(xpoints[i], ypoints[i]);
					if (endAt > pos && endAt < pos + dist) {

						double mu = (endAt - pos) / dist;
						newP.addPoint(xpoints[i] * (1 - mu) + xpoints[i + 1] * mu, ypoints[i] * (1 - mu) + ypoints[i + 1] * mu);
					}
				} else if (startAt > pos && startAt < pos + dist) {
					double mu = (startAt - pos) / dist;
					newP.addPoint(xpoints[i] * (1 - mu) + xpoints[i + 1] * mu, ypoints[i] * (1 - mu) + ypoints[i + 1] * mu);
				}
				pos += dist;
			}
			return newP;
		} else
			return duplicate(POLYLINE);

	}

	/**
	 * Only polygons and polylines are simplified; the points are replaced by the static result
	 * while this polygon keeps its type.
	 */
	public void simplify(int algorithm, double value) {

		if (type != POLYLINE && type != POLYGON)
			return;

		set(simplify(this, algorithm, value));
		roi = null;
	}

	/**
	 * Builds a new polygon of poly's type, except Douglas-Peucker which yields a POLYLINE; the
	 * other branches add points with the EPSILON check. An empty input gives an empty result.
	 */
	public static DoublePolygon simplify(DoublePolygon poly, int algorithm, double value) {

		DoublePolygon out = new DoublePolygon(poly.type);
		if (poly.npoints > 0) {
			int anchor = 0;
			int floater;
			switch (algorithm) {
			case SIMPLIFY_REUMANN_WITKAM:
				out.addPoint(poly.xpoints[anchor], poly.ypoints[anchor]);
				for (floater = 1; floater < poly.npoints - 1; floater++) {
					// Measures the point after floater against the line through the anchor and its
					// successor; when it strays more than value, floater is kept and becomes the
					// new anchor.
					double d = pointToLineDistance(poly.xpoints[anchor], poly.ypoints[anchor], poly.xpoints[anchor + 1], poly.ypoints[anchor + 1], poly.xpoints[floater + 1], poly.ypoints[floater + 1]);
					if (d > value) {
						out.addPoint(poly.xpoints[floater], poly.ypoints[floater]);
						anchor = floater;
					}
				}
				out.addPoint(poly.xpoints[poly.npoints - 1], poly.ypoints[poly.npoints - 1]);
				break;
			case SIMPLIFY_RADIAL_DISTANCE:
				out.addPoint(poly.xpoints[anchor], poly.ypoints[anchor]);
				// Keeps a vertex once it is more than value from the last kept vertex; the first
				// and last vertices are always kept.
				for (floater = 1; floater < poly.npoints - 1; floater++) {
					double d = Geometry.getDist(poly.xpoints[anchor], poly.ypoints[anchor], poly.xpoints[floater], poly.ypoints[floater]);
					if (d > value) {
						out.addPoint(poly.xpoints[floater], poly.ypoints[floater]);
						anchor = floater;
					}
				}
				out.addPoint(poly.xpoints[poly.npoints - 1], poly.ypoints[poly.npoints - 1]);
				break;
			case SIMPLIFY_NUMBER_POINT:
				// Resamples the input itself in place to roughly 0.5 spacing, so the caller's
				// polygon changes; pointDelta then spreads value points over its length, so length
				// 10 and value 6 give spacing 2.
				poly.interpolate(0.5);
				double pointDelta = poly.getLength() / (value - 1);
				out.addPoint(poly.xpoints[anchor], poly.ypoints[anchor]);
				for (floater = 1; floater < poly.npoints - 1; floater++) {
					double d = Geometry.getDist(poly.xpoints[anchor], poly.ypoints[anchor], poly.xpoints[floater], poly.ypoints[floater]);
					if (d > pointDelta) {
						out.addPoint(poly.xpoints[floater], poly.ypoints[floater]);
						anchor = floater;
					}
				}
				out.addPoint(poly.xpoints[poly.npoints - 1], poly.ypoints[poly.npoints - 1]);
				break;
			case SIMPLIFY_DOUGLAS_PEUKER:
				double[][] dp = Geometry.DouglasPeucker(toDoubleArray(poly.getXpoints()), toDoubleArray(poly.getYpoints()), value);
				out = new DoublePolygon(dp[0], dp[1], POLYLINE);
				break;
			case SIMPLIFY_EVERY_POINT:
				// Keeps every value-th vertex from index 0 but never the last vertex: value 3 and
				// eight points keep 0, 3 and 6.
				int every = 0;
				for (floater = 0; floater < poly.npoints - 1; floater++) {
					if (every == 0) {
						out.addPoint(poly.xpoints[floater], poly.ypoints[floater]);
					}
					every++;
					every = every >= value ? 0 : every;
				}
				break;
			case SIMPLIFY_DISTANCE:
				// From each kept vertex it scans at most 29 vertices ahead and jumps to the last
				// of them still closer than value, or to the next vertex if none is.
				floater = 0;
				int delta = 30;
				while (floater < poly.npoints) {
					out.addPoint(poly.xpoints[floater], poly.ypoints[floater]);
					int index = -1;
					int max = Math.min(floater + delta, poly.npoints);
					for (int i = floater + 1; i < max; i++) {

						double d = Geometry.getDist(poly.xpoints[i], poly.ypoints[i], poly.xpoints[floater], poly.ypoints[floater]);
						if (d < value) {
							index = i;
						}
					}
					if (index >= 0) {
						floater = index;
					} else
						floater++;
				}
				break;
			case SIMPLIFY_FIRST_LAST:
				if (poly.npoints > 1) {
					out.addPoint(poly.getFirst());
					out.addPoint(poly.getLast());
				} else {
					// Zero or one point: the input itself is returned, not a copy.
					return poly;
				}
				break;
			default:
				out.addPoint(poly.xpoints[anchor], poly.ypoints[anchor]);
				for (floater = 1; floater < poly.npoints - 1; floater++) {
					double d = Geometry.getDist(poly.xpoints[anchor], poly.ypoints[anchor], poly.xpoints[floater], poly.ypoints[floater]);
					if (d > value) {
						out.addPoint(poly.xpoints[floater], poly.ypoints[floater]);
						anchor = floater;
					}
				}
				out.addPoint(poly.xpoints[poly.npoints - 1], poly.ypoints[poly.npoints - 1]);
				break;
			}
		}
		return out;
	}

	/**
	 * Distance from (xi,yi) to the infinite line through (xs,ys) and (xt,yt): s (0,0), t (2,0) and
	 * i (1,3) give |1*0 - 3*2| / 2 = 3. Coincident s and t divide by zero.
	 */
	public static double pointToLineDistance(double xs, double ys, double xt, double yt, double xi, double yi) {

		return Math.abs((xi - xs) * (yt - ys) - (yi - ys) * (xt - xs)) / Math.sqrt((xt - xs) * (xt - xs) + (yt - ys) * (yt - ys));
	}

	/**
	 * Resamples to newSize points evenly spaced by arc length along getLength, so closed for
	 * polygons: polyline (0,0),(4,0) with newSize 5 gives x 0,1,2,3,4. Needs at least two points
	 * and newSize above 1.
	 */
	public void setSize(int newSize) {

		if (type != POLYLINE && type != POLYGON || npoints < 2)
			return;

		double length = getLength();
		double delta = length / (newSize - 1);
		float[] xSpline = new float[newSize];
		float[] ySpline = new float[newSize];
		double t = 0;

		int startStraightIndex = 0;
		double previousLength = 0;

		boolean cyclic = type == POLYGON; // cycle for Polygon non polyline
		int loop = cyclic ? npoints : npoints - 1;

		for (int i = 0; i < newSize; i++) {

			// The segment search resumes at the segment that held the previous sample, since
			// samples only move forward.
			for (int s = startStraightIndex; s < loop; s++) {
				int e = s + 1 < npoints ? s + 1 : s + 1 - npoints;
				double d = Geometry.getDist(xpoints[s], ypoints[s], xpoints[e], ypoints[e]);
				// A t pushed past the length by rounding takes the end vertex, which is vertex 0
				// for a closed polygon.
				if ((t >= previousLength && t <= previousLength + d) || t >= length) {
					if (t > length) {
						xSpline[i] = xpoints[cyclic ? 0 : npoints - 1];
						ySpline[i] = ypoints[cyclic ? 0 : npoints - 1];
					} else {
						double mu = (t - previousLength) / d;
						xSpline[i] = (float) (xpoints[s] * (1 - mu) + xpoints[e] * mu);
						ySpline[i] = (float) (ypoints[s] * (1 - mu) + ypoints[e] * mu);
					}
					startStraightIndex = s;
					break;
				}
				previousLength += d;
			}
			t += delta;
		}

		// Pins the open ends exactly, removing rounding drift.
		if (!cyclic) {
			xSpline[0] = xpoints[0];
			ySpline[0] = ypoints[0];
			xSpline[newSize - 1] = xpoints[npoints - 1];
			ySpline[newSize - 1] = ypoints[npoints - 1];
		}

		npoints = newSize;
		xpoints = Arrays.copyOf(xSpline, newSize);
		ypoints = Arrays.copyOf(ySpline, newSize);
		roi = null;
	}

	/**
	 * Resamples only when the length exceeds 1.5 chain lengths, to ceil(length/chainArcLength)
	 * points: length 10 with chain 0.5 gives 20 points.
	 */
	public void interpolate(double chainArcLength) {

		if (type != POLYLINE && type != POLYGON || npoints < 2)
			return;

		double size = getLength();
		if (size > chainArcLength * 1.5) {
			int prefSize = (int) Math.ceil(size / chainArcLength);
			setSize(prefSize);
		}
	}

	public void smooth(int delta) {
		smooth(delta, 0, npoints);
	}

	/**
	 * keepEnds leaves the first and last vertices untouched by limiting the range to 1..npoints-2.
	 */
	public void smooth(int delta, boolean keepEnds) {
		if (keepEnds && npoints > 1)
			smooth(delta, 1, npoints - 1);
		else
			smooth(delta, 0, npoints);
	}

	/**
	 * Moving average over up to 2*delta+1 vertices for indices start..end-1; the others are
	 * copied. Polygons wrap, polylines truncate the window at the ends. Nothing happens unless
	 * delta is positive and npoints exceeds 2*delta. The result is rebuilt through addPoint, so
	 * averaged points within EPSILON of the previous one are dropped.
	 */
	public void smooth(int delta, int start, int end) {

		if (delta <= 0)
			return;

		if ((type == POLYLINE || type == POLYGON) && npoints > delta * 2) {

			DoublePolygon p = new DoublePolygon();
			for (int i = 0; i < npoints; i++) {
				if (i < start || i >= end) {
					p.addPoint(xpoints[i], ypoints[i]);
					continue;
				}
				// On a polyline, vertices 0, 1 and the last vertex use a window of one neighbour
				// on each side.
				int d = type == POLYGON ? delta : (i > 1 && i < npoints - 1) ? delta : 1;
				double x = 0, y = 0;
				int n = 0;
				for (int s = -d; s <= d; s++) {
					if (type == POLYGON) {
						int index = i + s >= npoints ? i + s - npoints : i + s;
						index = index < 0 ? npoints + index : index;
						x += xpoints[index];
						y += ypoints[index];
						n++;
					} else if (i + s >= 0 && i + s < npoints) {
						x += xpoints[i + s];
						y += ypoints[i + s];
						n++;
					}
				}
				x = x / n;
				y = y / n;

				p.addPoint(x, y);
			}
			set(p);
		}
	}

	/**
	 * Replaces only the points; type, name and stroke settings stay.
	 */
	public void smoothSubDivision(double blendingFactor) {

		DoublePolygon p = smoothSubDivision(this, blendingFactor);

		this.xpoints = p.xpoints;
		this.ypoints = p.ypoints;
		this.npoints = p.npoints;
		roi = null;
	}

	// corner cutting subdivision
	public static DoublePolygon smoothSubDivision(DoublePolygon poly, double blendingFactor) {

		// Each vertex i yields the midpoint of edge i to i+1 and then vertex i+1 blended toward
		// the average of its two adjacent edge midpoints, so the count doubles. Indices wrap for
		// every type. blendingFactor 0 keeps the original vertex, 1 uses the average.
		DoublePolygon q = new DoublePolygon(poly.type);

		for (int i = 0; i < poly.npoints; i++) {

			int i1 = i + 1 < poly.npoints ? i + 1 : i + 1 - poly.npoints;
			int i2 = i + 2 < poly.npoints ? i + 2 : i + 2 - poly.npoints;

			// The two new points within their bounding segments
			double m0x = (poly.xpoints[i] + poly.xpoints[i1]) / 2F;
			double m0y = (poly.ypoints[i] + poly.ypoints[i1]) / 2F;

			double m1x = (poly.xpoints[i1] + poly.xpoints[i2]) / 2F;
			double m1y = (poly.ypoints[i1] + poly.ypoints[i2]) / 2F;

			// Interpolation
			double refCx = (m0x + m1x) / 2F;
			double refCy = (m0y + m1y) / 2F;
			double ix = poly.xpoints[i1] * (1 - blendingFactor) + refCx * blendingFactor;
			double iy = poly.ypoints[i1] * (1 - blendingFactor) + refCy * blendingFactor;

			q.addPoint(m0x, m0y);
			q.addPoint(ix, iy);
		}

		return q;
	}

	public void smoothButterworth(int order, double cutoff) {

		DoublePolygon p = smoothButterworth(this, order, cutoff);

		this.xpoints = p.xpoints;
		this.ypoints = p.ypoints;
		this.npoints = p.npoints;
		roi = null;
	}

	/**
	 * Filters x and y separately. A POLYGON is first padded on each side with half its length
	 * taken from the opposite end so the filter sees it as periodic; polylines are filtered
	 * unpadded. The filtered run is read back at a lag chosen by getDelta.
	 */
	public static DoublePolygon smoothButterworth(DoublePolygon poly, int order, double cutoff) {

		int len = poly.npoints;
		int wrapL = poly.type == DoublePolygon.POLYGON ? Math.round(len / 2F) : 0;
		Butterworth butterworth = new Butterworth(order, (float) cutoff, true);

		float[] ux = poly.getXpoints();
		float[] uy = poly.getYpoints();
		float[] x = DoublePolygon.wrap(ux, wrapL);
		float[] y = DoublePolygon.wrap(uy, wrapL);

		float[] smoothx = butterworth.filter(x);
		float[] smoothy = butterworth.filter(y);

		// The lag is capped so the copy below stays within the filtered array.
		int delta = Math.min(Math.max(getDelta(x, smoothx), getDelta(y, smoothy)), smoothx.length - ux.length - wrapL);

		float[] unsmoothx = Arrays.copyOfRange(smoothx, wrapL + delta, ux.length + wrapL + delta);
		float[] unsmoothy = Arrays.copyOfRange(smoothy, wrapL + delta, uy.length + wrapL + delta);

		DoublePolygon q = new DoublePolygon(poly.type);
		q.add(unsmoothx, unsmoothy);

		return q;
	}

	/**
	 * Tries lags 0 to 6 and returns the one with the lowest mean absolute difference; ties keep
	 * the smaller lag.
	 */
	private static int getDelta(float[] o, float[] s) {

		int range = 6;
		double min = Double.MAX_VALUE;
		int delta = 0;

		for (int d = 0; d <= range; d++) {

			double diff = getScore(o, s, d);
			if (diff < min) {
				delta = d;
				min = diff;
			}
		}
		return delta;
	}

	/**
	 * Mean absolute difference between o[i] and s[i+delta] over the overlap. Arrays of different
	 * length score NaN, which never beats min, so getDelta then returns 0.
	 */
	private static double getScore(float[] o, float[] s, int delta) {

		double diff = Double.NaN;

		if (o.length == s.length) {

			float a, b;
			diff = 0;
			double n = 0;
			for (int i = 0; i < o.length; i++) {

				int j = i + delta;
				if (j >= 0 && j < s.length) {
					a = o[i];
					b = s[j];
					diff += Math.abs(a - b);
					n++;
				}
			}
			diff = diff / n;

		}
		return diff;
	}

	public DoublePolygon getBezierCurve(int precision) {
		return getBezierCurve(precision, this);
	}

	/**
	 * Samples precision+1 points, t = i/precision, on a single Bezier curve of degree npoints-1
	 * with every vertex as a control point; samples with NaN coordinates are skipped.
	 */
	public static DoublePolygon getBezierCurve(int precision, DoublePolygon p) {

		DoublePolygon outline = new DoublePolygon(POLYLINE);
		for (int t = 0; t <= precision; t++) {

			double[] pt = DoublePolygon.getBezierPoint((double) t / precision, p);
			if (!Double.isNaN(pt[0]) && !Double.isNaN(pt[1]))
				outline.addPoint(pt[0], pt[1]);
		}

		return outline;
	}

	/**
	 * Weights follow the Bernstein form, with the binomial factor built from Geometry.fact.
	 */
	public static double[] getBezierPoint(double d, DoublePolygon p) {

		double[] pos = new double[] { 0, 0 };
		int n = p.npoints - 1;
		float f = Geometry.fact(n);

		for (int i = 0; i <= n; i++) {
			double b = f / (Geometry.fact(i) * Geometry.fact(n - i)) * Math.pow(d, i) * Math.pow((1 - d), (n - i));
			pos[0] += p.xpoints[i] * b;
			pos[1] += p.ypoints[i] * b;
		}

		return pos;
	}

	public ProjectionPoint getProjectionOrthogonal(FloatPoint p) {

		return getProjectionOrthogonal(p.x, p.y);
	}

	/**
	 * Finds the nearest orthogonal foot on the path. p.x and p.y hold the foot, p.projection the
	 * perpendicular distance, p.distance the arc length to the foot, p.index the segment, plus the
	 * on-segment flag. NaN input or fewer than two points return an empty ProjectionPoint.
	 */
	public ProjectionPoint getProjectionOrthogonal(double x, double y) {

		ProjectionPoint p = new ProjectionPoint();
		if (Double.isNaN(x) || Double.isNaN(y))
			return p;

		// Feet up to 2% of an edge length past either end still count as on that edge.
		double limit = 0.02;
		if ((type == POLYLINE || type == POLYGON) && npoints > 1) {

			double minDist = Double.MAX_VALUE;
			double d = 0;
			double currentDistFromSegment = 0;
			double minFalseKDist = Double.MAX_VALUE;
			int minFalseK = -1;

			double min = -limit;
			double max = 1 + limit;

			// Polygons include the closing edge from the last vertex to vertex 0.
			int loop = type == POLYGON ? npoints : npoints - 1;

			for (int i = 0; i < loop; i++) {

				int j = i + 1 < npoints ? i + 1 : npoints - (i + 1);

				double b = Geometry.getDist(xpoints[i], ypoints[i], xpoints[j], ypoints[j]);
				// k is where the foot falls along edge i to j (0 at i, 1 at j) and |l*b| is the
				// perpendicular distance: edge (0,0) to (2,0) with point (1,3) gives k 0.5 and
				// distance 3.
				double k = ((ypoints[i] - y) * (ypoints[i] - ypoints[j]) - (xpoints[i] - x) * (xpoints[j] - xpoints[i])) / (b * b);
				double l = ((ypoints[i] - y) * (xpoints[j] - xpoints[i]) - (xpoints[i] - x) * (ypoints[j] - ypoints[i])) / (b * b);
				double xf = xpoints[i] + k * (xpoints[j] - xpoints[i]);
				double yf = ypoints[i] + k * (ypoints[j] - ypoints[i]);
				currentDistFromSegment = Math.abs(l * b);
				minFalseKDist = Math.min(Math.abs(k), minFalseKDist);
				// projection beyond either end of a polyline
				boolean beyondEnds = type == POLYLINE && (i == 0 && k < min || (i == loop - 1 && k > max));

				// Feet outside the tolerance are kept only on a polyline's first or last edge, and
				// those are marked off-segment.
				if ((k >= min && k <= max) || beyondEnds) {

					if (currentDistFromSegment < minDist) {

						minDist = currentDistFromSegment;

						p.x = (float) xf;
						p.y = (float) yf;
						p.projection = (float) currentDistFromSegment;
						p.distance = 0;

						// The arc distance is the length walked so far plus the offset within the
						// edge, and it goes negative for feet before a polyline's start.
						if ((k >= min && k <= max) || (k > max && i == loop - 1)) {
							p.distance = (float) (d + Geometry.getDist(xpoints[i], ypoints[i], xf, yf));
						} else if (k < min && i == 0) {
							p.distance = (float) -Geometry.getDist(xpoints[i], ypoints[i], xf, yf);
						}
						p.index = i;
						p.setOnSegment(beyondEnds ? false : true);
					}
				} else {

					double f = k < 0 ? Math.abs(k) : k - 1;
					if (f < minFalseKDist) {
						minFalseKDist = f;
						minFalseK = k < 0 ? i : j;
					}
				}

				d += b;
			}

			// p.length records the total length walked, closed for polygons.
			p.length = (float) d;

			if (minDist >= Double.MAX_VALUE && minFalseK >= 0) { // if nothing found, then search the nearest vertex
				p.x = xpoints[minFalseK];
				p.y = ypoints[minFalseK];
				p.distance = (float) getLength(0, minFalseK);
				p.projection = (float) Geometry.getDist(x, y, p.x, p.y);
				p.index = minFalseK;
				p.setOnSegment(true);
			}
		}
		return p;
	}

	/**
	 * Array form {x, y, fraction of total length (negative before the start), perpendicular
	 * distance, segment index, 1 on a segment or 0 beyond an end}. Walks open edges only, with a
	 * 1% tolerance, and returns zeros for POINT type or fewer than two points.
	 */
	public double[] getProjectionOrthogonal2(double x, double y) {

		double[] p = new double[6];
		double limit = 0.01;

		if (type != POLYLINE && type != POLYGON)
			return p;

		if (npoints > 1) {

			double minDist = Double.MAX_VALUE;
			double d = 0;
			double currentDistFromSegment = 0;
			double minFalseKDist = Double.MAX_VALUE;
			int minFalseK = -1;

			double min = -limit;
			double max = 1 + limit;

			for (int i = 0; i < npoints - 1; i++) {

				int j = i + 1;

				double b = Geometry.getDist(xpoints[i], ypoints[i], xpoints[j], ypoints[j]);
				double k = ((ypoints[i] - y) * (ypoints[i] - ypoints[j]) - (xpoints[i] - x) * (xpoints[j] - xpoints[i])) / (b * b);
				double l = ((ypoints[i] - y) * (xpoints[j] - xpoints[i]) - (xpoints[i] - x) * (ypoints[j] - ypoints[i])) / (b * b);
				double xf = xpoints[i] + k * (xpoints[j] - xpoints[i]);
				double yf = ypoints[i] + k * (ypoints[j] - ypoints[i]);
				currentDistFromSegment = Math.abs(l * b);
				minFalseKDist = Math.min(Math.abs(k), minFalseKDist);
				if ((k >= min && k <= max) || (k < min && i == 0) || (k > max && i == npoints - 2)) {

					if (currentDistFromSegment < minDist) {

						minDist = currentDistFromSegment;
						p[0] = xf;
						p[1] = yf;
						p[2] = 0;
						p[3] = currentDistFromSegment;

						if ((k >= min && k <= max) || (k > max && i == npoints - 2)) {
							p[2] = d + Geometry.getDist(xpoints[i], ypoints[i], xf, yf);
						} else if (k < min && i == 0) {
							p[2] = -Geometry.getDist(xpoints[i], ypoints[i], xf, yf);
						}
						p[4] = i;
						p[5] = (k < min && i == 0) || (k > max && i == npoints - 2) ? 0 : 1;
					}
				} else {

					double f = k < 0 ? Math.abs(k) : k - 1;
					if (f < minFalseKDist) {
						minFalseKDist = f;
						minFalseK = k < 0 ? i : i + 1;
					}
				}

				d += b;
			}

			if (minDist < Double.MAX_VALUE) {
				p[2] /= d;
			} else if (minFalseK >= 0) { // if nothing found, then search the nearest vertex
				p[0] = xpoints[minFalseK];
				p[1] = ypoints[minFalseK];
				p[2] = getLength(0, minFalseK) / d;
				p[3] = Geometry.getDist(x, y, p[0], p[1]);
				p[4] = minFalseK;
				p[5] = 1;
			}
		}
		return p;
	}

	/**
	 * The stored bounds are left as they are but ignored, since getFloatBounds reuses them only
	 * while roi is non-null.
	 */
	public void translate(double x, double y) {
		for (int i = 0; i < npoints; i++) {
			xpoints[i] += x;
			ypoints[i] += y;
		}
		roi = null;
	}

	/**
	 * Scales about the origin and also rescales w and l; the cached length is cleared.
	 */
	public void scale(double ratio) {
		for (int i = 0; i < npoints; i++) {
			xpoints[i] *= ratio;
			ypoints[i] *= ratio;
		}
		roi = null;
		w *= ratio;
		l *= ratio;
		length = Double.NaN;
	}

	public boolean isPolygon() {
		return type == DoublePolygon.POLYGON;
	}

	public boolean isPolyline() {
		return type == DoublePolygon.POLYLINE;
	}

	/**
	 * Counts as a line when the straight fit explains over 90% of the variance or leaves a
	 * residual sum of squares under 1.
	 */
	private boolean isALine(CurveFitter curve) {

		return curve.getRSquared() > 0.9d || curve.getSumResidualsSqr() < 1d;
	}

	/**
	 * Fits y as a straight-line function of x through the vertices.
	 */
	public boolean isALine() {

		CurveFitter curve = new CurveFitter(toDoubleArray(Arrays.copyOf(xpoints, npoints)), toDoubleArray(Arrays.copyOf(ypoints, npoints)));
		curve.doFit(CurveFitter.STRAIGHT_LINE);

		return isALine(curve);
	}

	public DoublePolygon keepNearestTo(FloatPoint p, int max) {

		return keepNearestTo(p.x, p.y, max);
	}

	/**
	 * Returns up to max vertices in order of increasing distance from (x,y), as a POLYLINE; picked
	 * vertices are marked NaN so they are not chosen twice. With npoints at or below max, a full
	 * copy in original order and type is returned.
	 */
	public DoublePolygon keepNearestTo(double x, double y, int max) {

		if (npoints > max) {

			double[] distances = new double[npoints];
			for (int i = 0; i < npoints; i++) {
				distances[i] = Geometry.getDist(x, y, xpoints[i], ypoints[i]);
			}

			DoublePolygon nearest = new DoublePolygon(POLYLINE);

			for (int n = 0; n < Math.min(npoints, max); n++) {

				double min = Double.MAX_VALUE;
				int index = -1;
				for (int i = 0; i < npoints; i++) {

					if (Double.isNaN(distances[i])) {
						continue;
					}
					if (distances[i] < min) {
						min = distances[i];
						index = i;
					}
				}

				if (index < 0)
					return nearest;

				distances[index] = Double.NaN;
				nearest.addPoint(xpoints[index], ypoints[index]);
			}
			return nearest;
		} else {
			return duplicate();
		}
	}

	/**
	 * When the vertices fit a straight line by isALine, replaces them with evenly spaced points on
	 * the fitted line y = c + m*x between the projections of the first and last vertex.
	 */
	public void getLinearInterpolation(double maxLength) {

		if (npoints > 2) {

			CurveFitter curve = new CurveFitter(toDoubleArray(Arrays.copyOf(xpoints, npoints)), toDoubleArray(Arrays.copyOf(ypoints, npoints)));
			curve.doFit(CurveFitter.STRAIGHT_LINE);

			if (isALine(curve)) {

				DoublePolygon borders = new DoublePolygon(POLYLINE);
				DoublePolygon newXY = new DoublePolygon(POLYLINE);

				// projection of the end points onto the fitted line y = m * x + c
				double m = curve.getParams()[1], mm1 = (m * m + 1), c = curve.getParams()[0];
				borders.addPoint((xpoints[0] + m * ypoints[0] - m * c) / mm1, (m * xpoints[0] + m * m * ypoints[0] + c) / mm1);
				borders.addPoint((xpoints[npoints - 1] + m * ypoints[npoints - 1] - m * c) / mm1, (m * xpoints[npoints - 1] + m * m * ypoints[npoints - 1] + c) / mm1);

				// A span of 10 with maxLength 3 gives floor(10/3)+1 = 4 points at spacing 10/3,
				// both ends included.
				if (borders.getLength(true) > maxLength) {
					double numPoints = Math.floor(borders.getLength(true) / maxLength);
					for (double i = 0; i <= numPoints; i++) {
						double l = i / numPoints;
						newXY.addPoint(borders.xpoints[0] * (1 - l) + borders.xpoints[borders.npoints - 1] * (l), borders.ypoints[0] * (1 - l) + borders.ypoints[borders.npoints - 1]
								* (l));
					}
				}
				set(newXY);
			}

		}

		roi = null;
	}

	/**
	 * Any index outside 0..npoints-1 is replaced by the last index before Geometry.getAngle is
	 * called.
	 */
	public double getAngle(int i, int middleIndex, int j) {
		i = i >= 0 && i <= npoints - 1 ? i : npoints - 1;
		j = j >= 0 && j <= npoints - 1 ? j : npoints - 1;
		middleIndex = middleIndex >= 0 && middleIndex <= npoints - 1 ? middleIndex : npoints - 1;
		return Geometry.getAngle(xpoints[i], ypoints[i], xpoints[middleIndex], ypoints[middleIndex], xpoints[j], ypoints[j]);
	}

	/**
	 * Writes toString and then one tab-separated line per vertex to the ImageJ log.
	 */
	public void log() {
		IJ.log(this.toString());
		for (int i = 0; i < npoints; i++) {
			IJ.log(i + "\t " + xpoints[i] + "\t " + ypoints[i]);
		}
	}

	/**
	 * Writes Java statements that rebuild this polygon point by point under the given variable
	 * name.
	 */
	public void log(String name) {
		IJ.log("DoublePolygon " + name + " = new DoublePolygon(" + type + ");");
		for (int i = 0; i < npoints; i++) {
			IJ.log(name + ".addPoint(" + xpoints[i] + "," + ypoints[i] + ");");
		}
	}

	public static void log(String name, double[] array) {
		IJ.log("double[] " + name + " = new double[" + array.length + "];");
		for (int i = 0; i < array.length; i++) {
			IJ.log(name + "[" + i + "]=" + array[i] + ";");
		}
	}

	public static void log(double[] array) {
		for (int i = 0; i < array.length; i++) {
			IJ.log(i + "\t " + array[i]);
		}
	}

	public static void log(float[] array) {
		for (int i = 0; i < array.length; i++) {
			IJ.log(i + "\t " + array[i]);
		}
	}

	public static void log(int[] array) {
		if (array == null) {
			return;
		}
		for (int i = 0; i < array.length; i++) {
			IJ.log(i + "\t " + array[i]);
		}
	}

	public static void log(String[] array) {
		if (array == null)
			return;
		for (int i = 0; i < array.length; i++) {
			IJ.log(i + "\t " + array[i]);
		}
	}

	public static void log(Object[] array) {
		if (array == null)
			return;
		for (int i = 0; i < array.length; i++) {
			IJ.log(i + "\t " + array[i]);
		}
	}

	public static void log(Object[][] array) {
		if (array == null)
			return;
		for (int i = 0; i < array.length; i++) {
			String str = i + "";
			for (int j = 0; j < array[i].length; j++) {
				str += "\t " + array[i][j];
			}
			IJ.log(str);
		}
	}

	public static void log(double[][] array) {
		if (array == null)
			return;
		for (int i = 0; i < array.length; i++) {
			String str = i + "";
			for (int j = 0; j < array[i].length; j++) {
				str += "\t " + array[i][j];
			}
			IJ.log(str);
		}
	}

	public static void log(FloatPolygon roi) {
		IJ.log(">" + roi);
		for (int i = 0; i < roi.npoints; i++) {
			IJ.log(i + "\t " + roi.xpoints[i] + "\t " + roi.ypoints[i]);
		}
	}

	public static void log(Polygon roi) {
		IJ.log(">" + roi);
		for (int i = 0; i < roi.npoints; i++) {
			IJ.log(i + "\t " + roi.xpoints[i] + "\t " + roi.ypoints[i]);
		}
	}

	public static void log(Roi roi) {
		IJ.log(">" + roi);
		FloatPolygon p = getFloatPolygon(roi);
		for (int i = 0; i < p.npoints; i++) {
			IJ.log(i + "\t " + p.xpoints[i] + "\t " + p.ypoints[i]);
		}
	}

	/**
	 * Returns the cached roi or builds one from the stored name, colour (green by default) and
	 * stroke width, turning slice and frame back to 1-based. When a new roi is needed the length
	 * cache is reset first, because its value may be stale.
	 */
	public Roi getRoi() {

		if (roi == null)
			length = Double.NaN;
		roi = roi == null
				? getRoi(name != null ? name : "", slice + 1, frame + 1, strokeColor != null ? strokeColor : Color.green, strokeWidth, false)
				: roi;

		return roi;
	}

	public Roi getRoi(String name, int position, Color c) {

		return getRoi(name, position, c, 0);
	}

	public Roi getRoi(String name, int position, Color c, double strokeWidth) {

		return getRoi(name, position, c, strokeWidth, false);
	}

	/**
	 * The position is passed to the roi unchanged, without the 0-based to 1-based shift that
	 * getRoi() applies.
	 */
	public Roi getRoi(String name, int position, Color c, double strokeWidth, boolean splineFit) {

		Roi roi = getRoi(name, c, strokeWidth, splineFit);
		roi.setPosition(position);

		return roi;
	}

	public Roi getRoi(String name, int slice, int frame, Color c, double strokeWidth, boolean splineFit) {

		Roi roi = getRoi(name, c, strokeWidth, splineFit);
		roi.setPosition(0, slice, frame);

		return roi;
	}

	public Roi getRoi(String name, Color c, double strokeWidth) {

		return getRoi(name, c, strokeWidth, false);
	}

	/**
	 * Polylines and polygons with two or more points become a PolygonRoi of typeRoi; POINT type or
	 * a single point becomes a PointRoi; an empty polygon becomes a zero-size Roi with a fully
	 * transparent stroke. A negative strokeWidth leaves the PolygonRoi's width unset.
	 */
	public Roi getRoi(String name, Color c, double strokeWidth, boolean splineFit) {

		Roi roi;
		if (npoints > 0) {

			if ((type == POLYLINE || type == POLYGON) && npoints > 1) {
				roi = new PolygonRoi(getFloatPolygon(), typeRoi);
				if (strokeWidth >= 0) {
					((PolygonRoi) roi).setStrokeWidth(strokeWidth);
				}
				((PolygonRoi) roi).setStrokeColor(c);
			} else {
				roi = new PointRoi(getFloatPolygon());
				roi.setStrokeColor(c);
			}
		} else {
			roi = new Roi(0, 0, 0, 0);
			roi.setStrokeColor(new Color(0, 0, 0, 0));
		}

		roi.setName(name);

		// Spline fitting applies to PolygonRoi only and changes the roi's vertices, not this
		// polygon.
		if (splineFit && roi instanceof PolygonRoi)
			((PolygonRoi) roi).fitSpline();

		return roi;
	}

	public DoublePolygon getConvexHull() {

		return getConvexHull(this);
	}

	public DoublePolygon getConvexHull(double chainLength) {

		return getConvexHull(this, chainLength);
	}

	public static DoublePolygon getConvexHull(DoublePolygon poly) {

		return getConvexHull(poly, Double.NaN);
	}

	/**
	 * More than three points go through FastConvexHull; the hull comes back with the default
	 * POLYGON type and, unless interpolation is NaN, is resampled by interpolate. Three or fewer
	 * points return a plain copy.
	 */
	public static DoublePolygon getConvexHull(DoublePolygon poly, double interpolation) {

		if (poly.npoints > 3) {

			FastConvexHull fch = new FastConvexHull();

			ArrayList<Point2D.Double> points = fch.execute(poly.getPoints());
			poly = new DoublePolygon(points);

			if (!Double.isNaN(interpolation)) {
				poly.interpolate(interpolation);
			}
			return poly;
		} else {
			return poly.duplicate();
		}
	}

	/**
	 * Pools every non-null polygon into a POINT-type set, where concatenate appends without
	 * reordering, then takes the hull of the pool.
	 */
	public static DoublePolygon getConvexHull(DoublePolygon[] poly, double interpolation) {

		DoublePolygon union = new DoublePolygon(POINT);
		for (DoublePolygon p : poly) {
			if (p != null) {
				union.concatenate(p);
			}
		}

		return getConvexHull(union, interpolation);
	}

	/**
	 * Stored as given and copied by duplicate; getRoi() positions its roi from slice and frame
	 * instead.
	 */
	public void setPosition(int i) {
		position = i;
		roi = null;
	}

	public void setPosition(int slice, int frame) {
		this.slice = slice;
		this.frame = frame;
		roi = null;
	}

	public void setColor(Color color) {
		strokeColor = color;
		roi = null;
	}

	public Color getColor() {
		return strokeColor;
	}

	public void setFillColor(Color color) {
		fillColor = color;
		roi = null;
	}

	public Color getFillColor() {
		return fillColor;
	}

	public void setStrokeWidth(double strokeWidth) {
		this.strokeWidth = strokeWidth;
		roi = null;
	}

	public double getStrokeWidth() {
		return strokeWidth;
	}

	public BasicStroke getBasicStroke() {
		return new BasicStroke((float) strokeWidth);
	}

	public void setName(String name) {
		this.name = name;
		roi = null;
	}

	/**
	 * True when the line through some edge of this polygon meets the given segment inside the
	 * segment's bounding box; the edge's own extent is not tested. Polylines skip the closing
	 * edge.
	 */
	public boolean cross(double startX, double startY, double endX, double endY) {

		int loop = type == POLYLINE ? npoints - 1 : npoints;
		for (int i = 0; i < loop; i++) {

			int j = i + 1 >= npoints ? i + 1 - npoints : i + 1;
			double[] inter = getIntersection(xpoints[i], ypoints[i], xpoints[j], ypoints[j], startX, startY, endX, endY);
			if (!Double.isNaN(inter[2]))
				return true;
		}
		return false;
	}

	/**
	 * Hands each edge of this polygon to p.cross, which checks it against the lines through p's
	 * edges.
	 */
	public boolean cross(DoublePolygon p) {

		int loop = type == POLYLINE ? npoints - 1 : npoints;
		for (int i = 0; i < loop; i++) {

			int j = i + 1 >= npoints ? i + 1 - npoints : i + 1;
			if (p.cross(xpoints[i], ypoints[i], xpoints[j], ypoints[j])) {
				return true;
			}
		}
		return false;
	}

	public DoublePolygon getIntersection(DoublePolygon source) {

		return getIntersection(source, 0, 0);
	}

	/**
	 * For each edge, keeps the crossing with source nearest the edge's end vertex, at most one per
	 * edge. Positive maxUpBack and maxUpFront add one more search on the first and last edge with
	 * those limits, keeping the hit nearest vertex 0 or the last vertex.
	 */
	public DoublePolygon getIntersection(DoublePolygon source, double maxUpBack, double maxUpFront) {

		int loop = type == POLYGON ? npoints : npoints - 1;

		DoublePolygon intersections = new DoublePolygon(POLYLINE);

		for (int i = 0; i < loop; i++) {

			int s = i < npoints ? i : i - npoints;
			int e = i + 1 < npoints ? i + 1 : i + 1 - npoints;

			DoublePolygon in = getIntersection(s, e, source, 0, 0);
			intersections.addPoint(in.keepNearestTo(xpoints[e], ypoints[e], 1));
		}

		if (maxUpBack > 0 && npoints > 1) {
			DoublePolygon in = getIntersection(0, 1, source, maxUpBack, 0);
			intersections.addPoint(in.keepNearestTo(xpoints[0], ypoints[0], 1));
		}
		if (maxUpFront > 0 && npoints > 1) {
			DoublePolygon in = getIntersection(npoints - 2, npoints - 1, source, 0, maxUpFront);
			intersections.addPoint(in.keepNearestTo(xpoints[npoints - 1], ypoints[npoints - 1], 1));
		}
		return intersections;
	}

	/**
	 * Cuts this path at its first edge that meets source: the result keeps vertices 0..s and then
	 * the crossing nearest vertex e. Without any crossing, for two or more points, it searches the
	 * line through the first edge backward and the line through the last edges forward, attaches
	 * whichever hit lies closer to its end, and falls back to the nearest source vertex when a
	 * search finds nothing.
	 */
	public DoublePolygon getConnectedPolygon(DoublePolygon source) {

		int loop = type == POLYGON ? npoints : npoints - 1;

		DoublePolygon out = duplicate();

		for (int i = 0; i < loop; i++) {

			int s = i < npoints ? i : i - npoints;
			int e = i + 1 < npoints ? i + 1 : i + 1 - npoints;

			DoublePolygon inter = getIntersection(s, e, source, 0, 0);
			DoublePolygon nearest = inter.keepNearestTo(xpoints[e], ypoints[e], 1);

			if (nearest.npoints > 0) {
				out = sub(0, s);
				out.addPoint(nearest, 0);
				return out;
			}
		}
		if (npoints > 1) {
			double sX = xpoints[0], sY = ypoints[0];
			double eX = xpoints[npoints - 1], eY = ypoints[npoints - 1];
			DoublePolygon isf = getIntersection(0, 1, source, -1, 0).keepNearestTo(sX, sY, 1);
			// With three or more points the forward search follows the line from vertex npoints-3
			// to the last vertex.
			DoublePolygon ief = getIntersection(npoints > 2 ? npoints - 3 : npoints - 2, npoints - 1, source, 0, 1).keepNearestTo(eX, eY, 1);
			double dis = isf.npoints > 0 ? Geometry.getDist(sX, sY, isf.xpoints[0], isf.ypoints[0]) : Double.NaN;
			double die = ief.npoints > 0 ? Geometry.getDist(eX, eY, ief.xpoints[0], ief.ypoints[0]) : Double.NaN;

			if (!Double.isNaN(dis) && !Double.isNaN(die)) {

				if (dis > die)
					out.addPoint(ief, 0, false);
				else
					out.addPoint(isf, 0, true);

			} else {

				// nsf and nef are the source vertices nearest each end, used when a line search
				// found no crossing.
				FloatPoint nsf = source.getNearestPoint(sX, sY);
				FloatPoint nef = source.getNearestPoint(eX, eY);
				double dsf = Geometry.getDist(sX, sY, nsf.x, nsf.y);
				double def = Geometry.getDist(eX, eY, nef.x, nef.y);

				if (Double.isNaN(dis) && Double.isNaN(die)) {
					if (dsf > def)
						out.addPoint(nef, false);
					else
						out.addPoint(nsf, true);
				} else if (Double.isNaN(dis)) {
					if (dsf > die)
						out.addPoint(ief, 0, false);
					else
						out.addPoint(nsf, true);
				} else if (Double.isNaN(die)) {
					if (dis > def)
						out.addPoint(nef, false);
					else
						out.addPoint(isf, 0, true);
				}
			}
		}
		return out;
	}

	public DoublePolygon getLineIntersections(DoublePolygon source) {

		return getLineIntersections(source, -1, 1);
	}

	/**
	 * Searches along the chord from the first to the last vertex, not along the path.
	 */
	public DoublePolygon getLineIntersections(DoublePolygon source, double maxUpBack, double maxUpFront) {

		return getIntersection(0, npoints - 1, source, maxUpBack, maxUpFront);
	}

	/**
	 * Uses a vertical line through t, unbounded both ways, so every crossing of source on that
	 * vertical is returned.
	 */
	public static DoublePolygon getVerticalIntersections(FloatPoint t, DoublePolygon source) {

		return getIntersection(t.x, t.y - 1, t.x, t.y + 1, source, -1, 1);
	}

	public FloatPoint getNearestIntersection(DoublePolygon source, FloatPoint target) {

		return getNearestIntersection(source, target.x, target.y);
	}

	public FloatPoint getNearestIntersection(DoublePolygon source, double targetX, double targetY) {

		return getNearestIntersection(source, -1, 1, targetX, targetY);
	}

	/**
	 * Keeps the crossing on the first-to-last chord nearest the target point.
	 */
	public FloatPoint getNearestIntersection(DoublePolygon source, double maxUpBack, double maxUpFront, double targetX, double targetY) {

		DoublePolygon inter = getIntersection(0, npoints - 1, source, maxUpBack, maxUpFront);
		inter = inter.keepNearestTo(targetX, targetY, 1);
		FloatPoint p = inter.getFirst();
		return p != null ? p : new FloatPoint(Double.NaN, Double.NaN);
	}

	public static FloatPoint getProjection(FloatPoint s, FloatPoint p, DoublePolygon source) {
		return getProjection(s.x, s.y, p.x, p.y, source);
	}

	/**
	 * Casts from start through end, with no limit behind start and the end point as the forward
	 * limit, and returns the crossing nearest start, or NaN coordinates when there is none.
	 */
	public static FloatPoint getProjection(double startX, double startY, double endX, double endY, DoublePolygon source) {

		DoublePolygon inter = getIntersection(startX, startY, endX, endY, source, -1, 0).keepNearestTo(startX, startY, 1);
		return inter.npoints > 0 ? inter.getFirst() : new FloatPoint(Double.NaN, Double.NaN);
	}

	public static FloatPoint getProjection(FloatPoint s, FloatPoint p, DoublePolygon source, double angle) {
		return getProjection(s.x, s.y, p.x, p.y, source, angle);
	}

	/**
	 * Unless angle is pi, the end point is first rotated about start: angle maps to -(pi - angle)
	 * for non-negative values and pi - |angle| otherwise, so pi/2 becomes -pi/2.
	 */
	public static FloatPoint getProjection(double startX, double startY, double endX, double endY, DoublePolygon source, double angle) {

		if (angle != Math.PI) {
			angle = angle >= 0 ? -(Math.PI - angle) : Math.PI - Math.abs(angle);
			FloatPoint target = getProjectionPoint(endX, endY, startX, startY, angle);

			endX = target.x;
			endY = target.y;
		}
		return getProjection(startX, startY, endX, endY, source);
	}

	/**
	 * Indices are not range-checked; POINT type returns an empty POLYLINE.
	 */
	public DoublePolygon getIntersection(int indexStart, int indexEnd, DoublePolygon source, double maxUpBack, double maxUpFront) {
		if (type == POLYGON || type == POLYLINE)
			return getIntersection(xpoints[indexStart], ypoints[indexStart], xpoints[indexEnd], ypoints[indexEnd], source, maxUpBack, maxUpFront);
		else
			return new DoublePolygon(POLYLINE);
	}

	public static DoublePolygon getIntersection(FloatPoint s, FloatPoint p, DoublePolygon source, double maxUpBack, double maxUpFront) {
		return getIntersection(s.x, s.y, p.x, p.y, source, maxUpBack, maxUpFront);
	}

	/**
	 * Collects crossings between the line from start to end and every edge of source, then of each
	 * non-null hole. k places each crossing along start to end (0 at start, 1 at end). Only the
	 * sign of maxUpBack and whether maxUpFront reaches 1 matter: negative maxUpBack drops the
	 * lower bound 0, and maxUpFront of 1 or more drops the upper bound 1.
	 */
	public static DoublePolygon getIntersection(double startX, double startY, double endX, double endY, DoublePolygon source, double maxUpBack, double maxUpFront) {

		DoublePolygon line = new DoublePolygon(POLYLINE);

		if (source == null || source.npoints <= 0)
			return line;
		// A POLYGON source gets one extra iteration so its closing edge back to vertex 0 is
		// tested.
		int loop = source.type == POLYGON ? source.npoints + 1 : source.npoints;
		double distanceBetweenPoints = Geometry.getDist(startX, startY, endX, endY);

		double minK = maxUpBack < 0 ? -Double.MAX_VALUE : 0;
		double maxK = maxUpFront >= 1 ? Double.MAX_VALUE : 1;

		for (int i = 1; i < loop; i++) {

			int s = i < source.npoints ? i : i - source.npoints;
			int e = i - 1 < source.npoints ? i - 1 : i - 1 - source.npoints;
			double intersection[] = getIntersection(startX, startY, endX, endY, source.xpoints[s], source.ypoints[s], source.xpoints[e], source.ypoints[e]);

			if (!Double.isNaN(intersection[2])) { // true Intersection

				double k = ((startY - intersection[1]) * (startY - endY) - (startX - intersection[0]) * (endX - startX)) / (distanceBetweenPoints * distanceBetweenPoints);

				if (k >= minK && k <= maxK) { // Intersection on projected segment & on target segment
					line.addPoint(intersection[0], intersection[1]);
				}
			}
		}

		if (source.containsHoles()) {
			for (DoublePolygon hole : source.getHoles()) {
				if (hole == null)
					continue;
				// Holes are searched with the same maxUpBack and maxUpFront bounds.
				line.addPoint(getIntersection(startX, startY, endX, endY, hole, maxUpBack, maxUpFront));
			}
		}

		return line;
	}

	public DoublePolygon getIntersections(FloatPoint start, FloatPoint end) {
		return getIntersections(start.x, start.y, end.x, end.y);
	}

	public DoublePolygon getIntersections(double startX, double startY, double endX, double endY) {

		return getIntersections(this, startX, startY, endX, endY);
	}

	/**
	 * Like the static getIntersection but over poly's edges, keeping only crossings strictly
	 * between start and end; holes are not searched.
	 */
	public static DoublePolygon getIntersections(DoublePolygon poly, double startX, double startY, double endX, double endY) {

		DoublePolygon line = new DoublePolygon(POLYLINE);

		if (poly == null || poly.npoints <= 0)
			return line;
		int loop = poly.type == POLYGON ? poly.npoints + 1 : poly.npoints;
		double distanceBetweenPoints = Geometry.getDist(startX, startY, endX, endY);

		for (int i = 1; i < loop; i++) {

			int s = i < poly.npoints ? i : i - poly.npoints;
			int e = i - 1 < poly.npoints ? i - 1 : i - 1 - poly.npoints;
			double intersection[] = getIntersection(startX, startY, endX, endY, poly.xpoints[s], poly.ypoints[s], poly.xpoints[e], poly.ypoints[e]);
			if (!Double.isNaN(intersection[2])) { // true Intersection
				double px = intersection[0];
				double py = intersection[1];
				double k = ((startY - py) * (startY - endY) - (startX - px) * (endX - startX)) / (distanceBetweenPoints * distanceBetweenPoints);
				if (k > 0 && k < 1) { // Intersection on projected segment & on target segment

					line.addPoint(px, py);
				}
			}
		}

		return line;
	}

	/**
	 * Crossing of the infinite line through a and b with the line through c and d, returned as {x,
	 * y, flag}. The flag is 1 when the crossing lies inside the bounding box of c-d, NaN otherwise
	 * or for parallel lines. For a (0,0), b (2,0), c (1,-1), d (1,1), k is 0.5 and the result {1,
	 * 0, 1}.
	 */
	public static double[] getIntersection(double pax, double pay, double pbx, double pby, double pcx, double pcy, double pdx, double pdy) {

		double[] intersection = new double[3];
		intersection[2] = Double.NaN;

		double denominator = ((pdy - pcy) * (pbx - pax) - (pdx - pcx) * (pby - pay));

		if (denominator != 0) {

			double k = ((pdx - pcx) * (pay - pcy) - (pdy - pcy) * (pax - pcx)) / denominator;

			intersection[0] = pax + k * (pbx - pax);
			intersection[1] = pay + k * (pby - pay);
			intersection[2] = intersection[0] >= Math.min(pcx, pdx) && intersection[0] <= Math.max(pcx, pdx) && intersection[1] >= Math.min(pcy, pdy)
					&& intersection[1] <= Math.max(pcy, pdy) ? 1 : Double.NaN;
		}

		return intersection;
	}

	public DoublePolygon getPerpendicularAxis(int index, int neighbourDelta) {
		return getPerpendicularAxis(index, neighbourDelta, 2, true);
	}

	public DoublePolygon getPerpendicularAxis(int index, int neighbourDelta, boolean keepCenter) {
		return getPerpendicularAxis(index, neighbourDelta, 2, keepCenter);
	}

	public DoublePolygon getPerpendicularAxis(int index, int neighbourDelta, double widthAxis) {
		return getPerpendicularAxis(index, neighbourDelta, widthAxis, true);
	}

	/**
	 * Returns an axis of length widthAxis centred on the vertex: one end M, the vertex itself if
	 * keepCenter, and M mirrored through the vertex. At interior vertices M is a neighbour rotated
	 * by half the signed turn angle, so the axis follows the bisector; at the ends the rotation is
	 * pi/2, perpendicular to the end segment.
	 */
	public DoublePolygon getPerpendicularAxis(int index, int neighbourDelta, double widthAxis, boolean keepCenter) {

		DoublePolygon axis = new DoublePolygon(POLYLINE);

		// A negative index means the last vertex.
		index = index < 0 ? npoints - 1 : index;

		if ((type == POLYLINE || type == POLYGON) && npoints > 0) {

			if (index >= 0 && index < npoints) {

				double a, Mx, My;
				a = Math.PI;

				if (npoints > 1) {

					double Ax, Ay, Bx, By;

					if (index == 0) {

						int v = neighbourDelta < npoints ? neighbourDelta : (npoints - 1);
						Ax = xpoints[index + v];
						Ay = ypoints[index + v];
						Bx = xpoints[index];
						By = ypoints[index];
					} else if (index == npoints - 1) {

						int v = neighbourDelta < npoints ? neighbourDelta : (npoints - 1);
						Ax = xpoints[index - v];
						Ay = ypoints[index - v];
						Bx = xpoints[index];
						By = ypoints[index];
					} else {

						int v1 = index - neighbourDelta >= 0 ? neighbourDelta : index;
						int v2 = index + neighbourDelta < npoints ? neighbourDelta : npoints - 1 - index;
						Ax = xpoints[index - v1];
						Ay = ypoints[index - v1];
						Bx = xpoints[index];
						By = ypoints[index];
						// angle in radian
						a = Geometry.getSignedAngle(Ax, Ay, Bx, By, xpoints[index + v2], ypoints[index + v2]);
					}

					// Scaling by widthAxis/(2*|AB|) puts M widthAxis/2 from the vertex, so the
					// whole axis is widthAxis long.
					double d = widthAxis / (2 * Geometry.getDist(Ax, Ay, Bx, By));
					Mx = Bx + (Ax - Bx) * Math.cos(a / 2) * d + (Ay - By) * Math.sin(a / 2) * d;
					My = By - (Ax - Bx) * Math.sin(a / 2) * d + (Ay - By) * Math.cos(a / 2) * d;

				} else {

					// A lone point gets a vertical axis running from y-2 to y+2.
					Mx = xpoints[0];
					My = ypoints[0] - 2;
				}

				axis.addPoint(Mx, My);
				if (keepCenter)
					axis.addPoint(xpoints[index], ypoints[index]);
				axis.addPoint(2 * xpoints[index] - Mx, 2 * ypoints[index] - My);
			}
		}
		return axis;
	}

	/**
	 * Like getPerpendicularAxis, but M is neighbour A, up to neighbourDelta vertices back (forward
	 * at index 0), rotated about the vertex by the angle-only getProjectionPoint with widthAxis as
	 * the angle, negated at index 0. Returns an empty POLYGON for fewer than two points or an
	 * index out of range.
	 */
	public DoublePolygon getTransversalAxis(int index, int neighbourDelta, double widthAxis, boolean keepCenter) {

		index = index < 0 ? npoints - 1 : index;

		if ((type == POLYLINE || type == POLYGON) && npoints > 0) {

			if (index >= 0 && index < npoints) {

				double Ax, Ay, Bx, By;
				int v = neighbourDelta < npoints ? neighbourDelta : (npoints - 1);

				if (npoints > 1) {

					if (index == 0) {

						Ax = xpoints[Math.min(npoints - 1, index + v)];
						Ay = ypoints[Math.min(npoints - 1, index + v)];
						Bx = xpoints[index];
						By = ypoints[index];
						widthAxis = -widthAxis;
					} else {
						Ax = xpoints[Math.max(0, index - v)];
						Ay = ypoints[Math.max(0, index - v)];
						Bx = xpoints[index];
						By = ypoints[index];
					}

					FloatPoint M = getProjectionPoint(Ax, Ay, Bx, By, widthAxis);
					DoublePolygon axis = new DoublePolygon(POLYLINE);
					axis.addPoint(M);

					if (keepCenter)
						axis.addPoint(xpoints[index], ypoints[index]);
					axis.addPoint(2 * xpoints[index] - M.x, 2 * ypoints[index] - M.y);

					return axis;
				}
			}
		}
		return new DoublePolygon();
	}

	/**
	 * Projects delta/2 away from vertex index: the previous neighbour rotated by angle and the
	 * next by -angle, averaged when both exist. Polygons wrap; polyline ends use one neighbour;
	 * null when neither exists.
	 */
	public FloatPoint getProjectedPoint(int index, double angle, double delta) {

		double xP = Double.NaN;
		double yP = Double.NaN;
		double xC = Double.NaN;
		double yC = Double.NaN;
		double xN = Double.NaN;
		double yN = Double.NaN;

		if (index > 0) {
			xP = xpoints[index - 1];
			yP = ypoints[index - 1];
		} else if (type == POLYGON) {
			xP = xpoints[npoints - 1];
			yP = ypoints[npoints - 1];
		}

		if (index >= 0 && index < npoints) {
			xC = xpoints[index];
			yC = ypoints[index];
		}

		if (index < npoints - 1) {
			xN = xpoints[index + 1];
			yN = ypoints[index + 1];
		} else if (type == POLYGON) {
			xN = xpoints[0];
			yN = ypoints[0];
		}

		FloatPoint fromPrevious = Double.isNaN(xP) ? null : getProjectionPoint(xP, yP, xC, yC, angle, delta);
		FloatPoint fromNext = Double.isNaN(xN) ? null : getProjectionPoint(xN, yN, xC, yC, -angle, delta);

		if (fromPrevious != null && fromNext != null) {
			FloatPoint mean = new FloatPoint((fromPrevious.x + fromNext.x) / 2, (fromPrevious.y + fromNext.y) / 2);
			return mean;
		} else if (fromPrevious != null) {
			return fromPrevious;
		} else if (fromNext != null) {
			return fromNext;
		}
		return null;
	}

	/**
	 * Rotates A about B by angle: A (1,0), B (0,0) give (-1,0) at pi and (0,-1) at pi/2.
	 */
	public static FloatPoint getProjectionPoint(double xA, double yA, double xB, double yB, double angle) {
		return new FloatPoint(xB + (xA - xB) * Math.cos(angle) + (yA - yB) * Math.sin(angle), yB - (xA - xB) * Math.sin(angle) + (yA - yB) * Math.cos(angle));
	}

	/**
	 * Same rotation, with the result scaled to lie delta/2 from B.
	 */
	public static FloatPoint getProjectionPoint(double xA, double yA, double xB, double yB, double angle, double delta) {
		double d = delta / (2 * Geometry.getDist(xA, yA, xB, yB));
		return new FloatPoint(xB + (xA - xB) * Math.cos(angle) * d + (yA - yB) * Math.sin(angle) * d, yB - (xA - xB) * Math.sin(angle) * d + (yA - yB) * Math.cos(angle) * d);
	}

	/**
	 * Scales the rotated offset by deltaX/2 and deltaY/2 in its two components, tracing an ellipse
	 * as the angle varies; getBoundary uses it for flattened end caps.
	 */
	public static FloatPoint getProjectionPoint(double xA, double yA, double xB, double yB, double angle, double deltaX, double deltaY) {
		double dd = Geometry.getDist(xA, yA, xB, yB);
		double dX = deltaX / (2 * dd);
		double dY = deltaY / (2 * dd);
		return new FloatPoint(xB + (xA - xB) * Math.cos(angle) * dX + (yA - yB) * Math.sin(angle) * dY, yB - (xA - xB) * Math.sin(angle) * dY + (yA - yB) * Math.cos(angle) * dX);
	}

	/**
	 * Closed shoelace area; NaN for POINT type or no points.
	 */
	public double getArea() {
		if ((type == POLYLINE || type == POLYGON) && npoints > 0)
			return getArea(xpoints, ypoints, npoints);
		else
			return Double.NaN;
	}

	public static double getArea(Roi roi) {

		return roi != null ? getArea(roi.getFloatPolygon()) : Double.NaN;
	}

	public static double getArea(FloatPolygon p) {

		return p != null ? getArea(p.xpoints, p.ypoints, p.npoints) : Double.NaN;
	}

	/**
	 * Absolute shoelace area, wrapping to vertex 0 for the last edge: square
	 * (0,0),(2,0),(2,2),(0,2) sums 0+4+4+0 = 8, giving 4.
	 */
	public static double getArea(float[] xpoints, float[] ypoints, int npoints) {
		if (npoints > 0) {

			double area = 0;
			for (int i = 0; i < npoints; i++) {
				int j = i + 1 > npoints - 1 ? npoints - (i + 1) : i + 1;
				area += xpoints[i] * ypoints[j] - ypoints[i] * xpoints[j];
			}
			return Math.abs((area / 2));
		} else
			return Double.NaN;
	}

	/**
	 * Same formula on int coordinates; each product is int arithmetic before joining the double
	 * sum.
	 */
	public static float getArea(Polygon p) {

		double area = 0;
		for (int i = 0; i < p.npoints; i++) {
			int j = i + 1 > p.npoints - 1 ? p.npoints - (i + 1) : i + 1;
			area += p.xpoints[i] * p.ypoints[j] - p.ypoints[i] * p.xpoints[j];
		}
		return (float) Math.abs((area / 2));
	}

	public double getMaxDist(FloatPoint p) {
		return getMaxDist(p.x, p.y);
	}

	/**
	 * Largest vertex distance from the point; 0 with no points.
	 */
	public double getMaxDist(double x, double y) {

		double max = 0;

		for (int i = 0; i < npoints; i++) {
			max = Math.max(Geometry.getDist(x, y, xpoints[i], ypoints[i]), max);
		}
		return max;
	}

	/**
	 * Smallest vertex distance from the point; Double.MAX_VALUE with no points.
	 */
	public double getMinDist(double x, double y) {

		double min = Double.MAX_VALUE;

		for (int i = 0; i < npoints; i++) {
			min = Math.min(Geometry.getDist(x, y, xpoints[i], ypoints[i]), min);
		}
		return min;
	}

	/**
	 * Plain mean of the vertices, not the area centroid.
	 */
	public FloatPoint getMeanPosition() {

		return new FloatPoint(Geometry.mean(toDoubleArray(Arrays.copyOf(xpoints, npoints))), Geometry.mean(toDoubleArray(Arrays.copyOf(ypoints, npoints))));
	}

	public FloatPoint getCentroid() {

		return getCentroid(this);
	}

	public static FloatPoint getCentroid(DoublePolygon poly) {

		// falls back to the mean position when the centroid lies outside the bounds
		float[] px = Arrays.copyOf(poly.xpoints, poly.npoints);
		float[] py = Arrays.copyOf(poly.ypoints, poly.npoints);
		FloatPoint center = getCentroid(px, py);

		if (poly.getFloatBounds().contains(center.x, center.y)) {
			return center;
		} else {
			return poly.getMeanPosition();
		}
	}

	public static FloatPoint getCentroid(Polygon poly) {
		return getCentroid(toFloatArray(Arrays.copyOf(poly.xpoints, poly.npoints)), toFloatArray(Arrays.copyOf(poly.ypoints, poly.npoints)));
	}

	/**
	 * Area-weighted centroid from the shoelace terms: square (0,0),(2,0),(2,2),(0,2) gives
	 * 24/(3*8) = 1 on each axis. Zero area falls back to the first vertex; no points give the
	 * no-argument FloatPoint.
	 */
	public static FloatPoint getCentroid(float[] xpoints, float[] ypoints) {

		double x, y, area, f;
		x = 0;
		y = 0;
		area = 0;
		f = 0;

		int npoints = xpoints.length;

		if (npoints > 0) {

			for (int i = 0; i < npoints; i++) {
				int j = i + 1 > npoints - 1 ? npoints - (i + 1) : i + 1;
				f = xpoints[i] * ypoints[j] - ypoints[i] * xpoints[j];
				area += f;
				x += (xpoints[i] + xpoints[j]) * f;
				y += (ypoints[i] + ypoints[j]) * f;
			}

			x = area != 0 ? x / (3 * area) : xpoints[0];
			y = area != 0 ? y / (3 * area) : ypoints[0];

			return new FloatPoint(x, y);
		} else {
			return new FloatPoint();
		}
	}

	/**
	 * Offsets every vertex by delta along the mean of its neighbour rotations. A test point 0.25
	 * from vertex 0 picks the side, so positive delta moves vertices away from the side found
	 * inside at vertex 0; vertices without neighbours stay.
	 */
	public void dilate(double delta) {

		if (delta == 0)
			return;

		double angle = Math.PI / 2; // perpendicular
		FloatPoint test = getProjectedPoint(0, angle, 0.5);

		if (test != null) {
			if (contains(test.x, test.y)) {
				angle = -angle;
			}
		}

		angle = delta < 0 ? -angle : angle;

		float[] xt = new float[npoints];
		float[] yt = new float[npoints];

		double absDelta = Math.abs(delta);

		for (int i = 0; i < npoints; i++) {

			FloatPoint p = getProjectedPoint(i, angle, absDelta);
			if (p != null) {
				xt[i] = p.x;
				yt[i] = p.y;
			} else {
				xt[i] = xpoints[i];
				yt[i] = ypoints[i];
			}
		}

		set(xt, yt, npoints);
	}

	/**
	 * Pushes each vertex radially away from (x0,y0) by distIncrement: (3,4) from the origin with
	 * increment 5 has k 2 and becomes (6,8), now at distance 10.
	 */
	public void dilateIncrement(double x0, double y0, double distIncrement) {

		for (int i = 0; i < npoints; i++) {
			double d = Geometry.getDist(xpoints[i], ypoints[i], x0, y0);
			double k = (d + distIncrement) / d;
			xpoints[i] = (float) ((xpoints[i] - x0 * (1 - 1 / k)) / (1 / k));
			ypoints[i] = (float) ((ypoints[i] - y0 * (1 - 1 / k)) / (1 / k));
		}

		roi = null;
	}

	/**
	 * Returns the two vertices farthest apart as a POLYLINE, comparing every pair; fewer than two
	 * points give an empty result.
	 */
	public DoublePolygon getFeretPolygon() {

		DoublePolygon feret = new DoublePolygon(POLYLINE);

		if (npoints <= 1)
			return feret;

		double max = 0;
		int indexMax0 = -1;
		int indexMax1 = -1;

		for (int i = 0; i < npoints - 1; i++) {
			for (int j = i + 1; j < npoints; j++) {

				double d = Geometry.getDist(xpoints[i], ypoints[i], xpoints[j], ypoints[j]);
				if (d > max) {
					indexMax0 = i;
					indexMax1 = j;
					max = d;

				}
			}
		}

		if (indexMax0 >= 0) {

			feret.addPoint(xpoints[indexMax0], ypoints[indexMax0]);
			feret.addPoint(xpoints[indexMax1], ypoints[indexMax1]);
		}

		return feret;
	}

	/**
	 * Treats vertices in pairs as the control and end point of quadratic segments from vertex 0,
	 * flattens them with the given flatness and replaces the points. With four points, vertex 3 is
	 * not used.
	 */
	public void quadInterpolation(double flatness) {

		Path2D.Double path = new Path2D.Double();
		path.moveTo(xpoints[0], ypoints[0]);
		for (int i = 2; i < npoints; i += 2) {
			path.quadTo(xpoints[i - 1], ypoints[i - 1], xpoints[i], ypoints[i]);
		}

		DoublePolygon p = new DoublePolygon(type);
		PathIterator pi = path.getPathIterator(new AffineTransform(), flatness);
		double[] seg = new double[6];
		while (!pi.isDone()) {
			pi.currentSegment(seg);
			p.addPoint(seg[0], seg[1]);
			pi.next();
		}

		set(p);
		roi = null;
	}

	public void fitSpline(double stepSize) {
		set(fitSpline(this, stepSize));
	}

	/**
	 * Cubic spline through the vertices, parameterised by vertex index and sampled so points fall
	 * about stepSize apart. Polygons append vertex 0 as a closing point and use a closed spline;
	 * the duplicate is removed at the end.
	 */
	public static DoublePolygon fitSpline(DoublePolygon poly, double stepSize) {

		DoublePolygon out = new DoublePolygon(poly.type);

		boolean open = poly.type == POLYLINE;
		float[] xp = open ? Arrays.copyOf(poly.xpoints, poly.npoints) : Arrays.copyOf(poly.xpoints, poly.npoints + 1);
		float[] yp = open ? Arrays.copyOf(poly.ypoints, poly.npoints) : Arrays.copyOf(poly.ypoints, poly.npoints + 1);

		int n = xp.length;

		if (!open) {
			xp[n - 1] = xp[0];
			yp[n - 1] = yp[0];
		}

		float[] x = new float[n];
		for (int i = 0; i < n; i++) {
			x[i] = i;
		}

		SplineFitter sfx = new SplineFitter(x, xp, n, !open);
		SplineFitter sfy = new SplineFitter(x, yp, n, !open);

		FloatPoint previous = null;
		for (int i = 0; i < n; i++) {
			if (i < n - 1) {

				// Each segment is split into ceil(length/stepSize) equal parameter steps: a
				// segment 2.5 long with step 1 gets samples at i, i+1/3 and i+2/3.
				double d = Geometry.getDist(xp[i], yp[i], xp[i + 1], yp[i + 1]) / stepSize;

				int dInt = (int) Math.ceil(d);
				double stepInc = 1D / Math.ceil(d);

				double j = i;
				for (int s = 0; s < dInt; s++) {

					double k = sfx.evalSpline(j);
					double l = sfy.evalSpline(j);

					previous = new FloatPoint(k, l);
					out.addPoint(previous);

					j += stepInc;
				}
			} else {
				// The final vertex is added only if it lies more than stepSize/10 from the last
				// sample.
				double d = previous != null ? Geometry.getDist(xp[i], yp[i], previous.x, previous.y) : Double.NaN;
				if (!Double.isNaN(d) && d > stepSize / 10) {
					out.addPoint(xp[i], yp[i]);
				}
			}
		}

		if (!open && out.npoints > 1) {
			out.resize(RESIZE_FROM_START, -1); // drop the duplicated closing point
		}

		return out;
	}

	public DoublePolygon fitSplineForStraightening() {
		return fitSplineForStraightening(this);
	}

	/**
	 * Walks the unit-step spline in 0.01 increments and keeps a point each time it is at least
	 * 0.995 from the last kept one, giving near-uniform spacing of 1. Output stays below twice the
	 * spline's point count.
	 */
	public static DoublePolygon fitSplineForStraightening(DoublePolygon poly) {

		double stepSize = 1D;
		DoublePolygon interp = fitSpline(poly, stepSize);

		float[] xpf = new float[interp.npoints * 2];
		float[] ypf = new float[interp.npoints * 2];

		xpf[0] = interp.xpoints[0];
		ypf[0] = interp.ypoints[0];

		int count = 1;
		double step = 0.01;
		double dx, dy;
		double alength;

		double xadjust = 0f;
		double yadjust = 0f;
		double xlast = interp.xpoints[0];
		double ylast = interp.ypoints[0];
		double x = 0;
		double y = 0;

		for (int i = 1; i < interp.npoints; i++) {
			x = xlast;
			y = ylast;
			xlast = interp.xpoints[i];
			ylast = interp.ypoints[i];
			dx = (xlast - x);
			dy = (ylast - y);
			alength = Math.sqrt(dx * dx + dy * dy);

			xadjust = step * dx / alength;
			yadjust = step * dy / alength;

			int n = (int) (alength / step);

			// A two-point spline gets one extra step.
			if (interp.npoints == 2) {
				n++;
			}

			double xlast2 = xpf[count - 1];
			double ylast2 = ypf[count - 1];
			do {
				dx = x - xlast2;
				dy = y - ylast2;
				if (Math.sqrt(dx * dx + dy * dy) >= stepSize - step / 2.0) {
					if (count < xpf.length - 1) {
						xpf[count] = (float) x;
						ypf[count] = (float) y;
						count++;
						xlast2 = x;
						ylast2 = y;
					}
				}
				x += xadjust;
				y += yadjust;
			}
			while (--n > 0);
		}

		double dist_last = Geometry.getDist(xpf[count], ypf[count], interp.xpoints[interp.npoints - 1], interp.ypoints[interp.npoints - 1]);

		// ADD LAST POINT
		if (dist_last > 0.1 && count < xpf.length) {
			xpf[count] = interp.xpoints[interp.npoints - 1];
			ypf[count] = interp.ypoints[interp.npoints - 1];
			count++;
		}

		poly = new DoublePolygon(Arrays.copyOf(xpf, count), Arrays.copyOf(ypf, count), poly.type);

		return poly;
	}

	/**
	 * Fits an open spline through every stepSize-th vertex plus the last, then evaluates it at
	 * npoints evenly spaced parameters. Seeds past npoints - stepSize/2 are skipped except the
	 * last: npoints 10 and stepSize 3 seed vertices 0, 3, 6 and 9.
	 */
	public static DoublePolygon fitSplineStep(DoublePolygon poly, int stepSize) {

		int n = poly.npoints;
		float[] xSeed = new float[n];
		float[] xFit = new float[n];
		float[] yFit = new float[n];

		int index = 0;
		int count = 0;

		int lastIndexPoint = n - Math.round(stepSize / 2); // keep last point if within limit
		for (int i = 0; i < n; i++) {

			if ((count == 0 || i == n - 1) && (i <= lastIndexPoint || i == n - 1)) {
				xSeed[index] = index;
				xFit[index] = poly.xpoints[i];
				yFit[index] = poly.ypoints[i];
				index++;
			}
			count++;
			count = count >= stepSize ? 0 : count;
		}

		SplineFitter sfx = new SplineFitter(xSeed, xFit, index, false);
		SplineFitter sfy = new SplineFitter(xSeed, yFit, index, false);

		DoublePolygon p = new DoublePolygon(POLYLINE);
		for (int i = 0; i < n; i++) {
			double spx = (double) i * (index - 1) / (n - 1);
			p.addPoint(sfx.evalSpline(spx), sfy.evalSpline(spx));
		}

		return p;
	}

	/**
	 * Point at the fraction of the length, clamped to the ends. Snaps to a vertex when within
	 * 0.001 of it. An empty polygon gives NaN.
	 */
	public FloatPoint getPointRelative(double fraction) {

		if (npoints == 1)
			return getPoint(0);

		if (npoints > 1) {

			if (fraction <= 0)
				return getPoint(0);
			if (fraction >= 1)
				return getPoint(npoints - 1);

			// Polyline (0,0),(4,0),(4,3) with fraction 0.5 aims at arc length 3.5 and returns
			// (3.5,0) on the first edge.
			double len = fraction * getLength();
			double dist;
			double start = 0;
			double end = 0;

			for (int i = 0; i < npoints - 1; i++) {

				int j = i + 1;

				dist = Geometry.getDist(xpoints[i], ypoints[i], xpoints[j], ypoints[j]);
				start = end;
				end += dist;
				if (len >= start && len <= end) {

					if (len - start <= 0.001)
						return getPoint(i);
					if (end - len <= 0.001)
						return getPoint(j);

					double mu = (len - start) / dist;
					double x = xpoints[i] * (1 - mu) + xpoints[j] * mu;
					double y = ypoints[i] * (1 - mu) + ypoints[j] * mu;

					return new FloatPoint(x, y);
				}
			}
		}
		return new FloatPoint(Double.NaN, Double.NaN);
	}

	/**
	 * Three points along the path around the fraction. At the ends a point mirrored through
	 * the end vertex stands in for the missing neighbour.
	 */
	public DoublePolygon getAxisRelative(double fraction) {

		DoublePolygon out = new DoublePolygon(POLYLINE);

		if (npoints > 1) {

			if (fraction <= 0) {
				out.addPoint(2 * xpoints[0] - xpoints[1], 2 * ypoints[0] - ypoints[1]);
				out.addPoint(xpoints[0], ypoints[0]);
				out.addPoint(xpoints[1], ypoints[1]);
				return out;
			}

			if (fraction >= 1) {
				out.addPoint(xpoints[npoints - 2], ypoints[npoints - 2]);
				out.addPoint(xpoints[npoints - 1], ypoints[npoints - 1]);
				out.addPoint(2 * xpoints[npoints - 1] - xpoints[npoints - 2], 2 * ypoints[npoints - 1] - ypoints[npoints - 2]);
				return out;
			}

			double len = fraction * getLength();
			double dist;
			double start = 0;
			double end = 0;

			for (int i = 0; i < npoints - 1; i++) {

				int j = i + 1;
				int k = i + 2;
				int l = i - 1;

				dist = Geometry.getDist(xpoints[i], ypoints[i], xpoints[j], ypoints[j]);
				start = end;
				end += dist;
				if (len >= start && len <= end) {

					if (len - start <= 0.001) {
						// At a vertex other than the first, the previous vertex precedes it; at
						// vertex 0 the mirror of vertex 1 does.
						out.addPoint(i > 0 ? xpoints[l] : 2 * xpoints[i] - xpoints[j], i > 0 ? ypoints[l] : 2 * ypoints[i] - ypoints[i + 1]);
						out.addPoint(xpoints[i], ypoints[i]);
						out.addPoint(xpoints[j], ypoints[j]);
					} else if (end - len <= 0.001) {
						out.addPoint(xpoints[i], ypoints[i]);
						out.addPoint(xpoints[j], ypoints[j]);
						out.addPoint(i < npoints - 2 ? xpoints[k] : 2 * xpoints[j] - xpoints[i], i < npoints - 2 ? ypoints[k] : 2 * ypoints[j] - ypoints[i]);
					} else {

						double mu = (len - start) / dist;
						double x = xpoints[i] * (1 - mu) + xpoints[j] * mu;
						double y = ypoints[i] * (1 - mu) + ypoints[j] * mu;

						out.addPoint(xpoints[i], ypoints[i]);
						out.addPoint(x, y);
						out.addPoint(xpoints[j], ypoints[j]);
					}
					return out;
				}
			}
		}

		return out;
	}

	public int getNearestIndex(double length) {
		return getNearestIndex(length, true);
	}

	/**
	 * Index of the first vertex whose arc length from the start (forward) or from the end
	 * (backward) exceeds length: (0,0),(1,0),(3,0) with length 1.5 gives 2 forward. Falls back to
	 * 0 forward or npoints backward.
	 */
	public int getNearestIndex(double length, boolean forward) {

		if (npoints > 1) {

			double d = 0;
			if (forward) {
				for (int i = 1; i < npoints; i++) {
					d += Geometry.getDist(xpoints[i - 1], ypoints[i - 1], xpoints[i], ypoints[i]);
					if (d > length)
						return i;
				}
			} else {
				for (int i = npoints - 2; i >= 0; i--) {
					d += Geometry.getDist(xpoints[i], ypoints[i], xpoints[i + 1], ypoints[i + 1]);
					if (d > length)
						return i;
				}
			}
		}

		return forward ? 0 : npoints;
	}

	public int getNearestIndex(FloatPoint p) {

		return getNearestIndex(p.x, p.y);
	}

	/**
	 * Index of the nearest vertex, the first one on ties; 0 when there are fewer than two points.
	 */
	public int getNearestIndex(double x, double y) {

		int index = 0;

		if (npoints > 1) {

			double min = Double.MAX_VALUE;

			for (int i = 0; i < npoints; i++) {
				double d = Geometry.getDist(x, y, xpoints[i], ypoints[i]);
				if (d < min) {
					min = d;
					index = i;
				}
			}
		}

		return index;
	}

	public FloatPoint getNearestPoint(FloatPoint p) {

		return getNearestPoint(p.x, p.y);
	}

	public FloatPoint getNearestPoint(double x, double y) {

		int i = getNearestIndex(x, y);

		return new FloatPoint(xpoints[i], ypoints[i]);
	}

	/**
	 * Keeps vertices closer than maxDist to some vertex of poly, preserving order and type.
	 */
	public DoublePolygon getPointsNearestTo(DoublePolygon poly, double maxDist) {

		DoublePolygon out = new DoublePolygon(type);

		for (int i = 0; i < npoints; i++) {

			double d = poly.getMinDist(xpoints[i], ypoints[i]);
			if (d < maxDist)
				out.addPoint(xpoints[i], ypoints[i]);
		}

		return out;
	}

	/**
	 * Keeps vertices inside poly by its even-odd test, preserving order and type.
	 */
	public DoublePolygon keepPointsInside(DoublePolygon poly) {

		DoublePolygon out = new DoublePolygon(type);

		for (int i = 0; i < npoints; i++) {

			boolean inside = poly.contains(xpoints[i], ypoints[i]);
			if (inside)
				out.addPoint(xpoints[i], ypoints[i]);
		}

		return out;
	}

	/**
	 * Middle index (npoints-1)/2 for more than two points, so 5 gives 2 and 4 gives 1; otherwise
	 * 0.
	 */
	public int getMedIndex() {
		return npoints > 2 ? (npoints - 1) / 2 : 0;
	}
	
	/**
	 * Trims the arrays to npoints before writing so spare capacity is not serialized.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		trim();
		out.defaultWriteObject();
	}

	/**
	 * Reads one DoublePolygon from a file. The stream resolves only classes passing isStoredType,
	 * and any other class aborts the read. Errors are passed to MJ.showError and an empty POLYGON
	 * is returned instead of null.
	 */
	public static DoublePolygon load(String path) {

		DoublePolygon o = null;

		try {

			FileInputStream fileInput = new FileInputStream(path);
			ObjectInputStream objectinput = new ObjectInputStream(fileInput) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					Class<?> c = super.resolveClass(desc);
					if (!isStoredType(c))
						throw new InvalidClassException(desc.getName(), "unexpected class in polygon file");
					return c;
				}
			};

			o = (DoublePolygon) objectinput.readObject();

			objectinput.close();
			fileInput.close();

		} catch (java.io.IOException e) {
			MJ.showError("DoubePolygon.load: " + e);

		} catch (java.lang.ClassNotFoundException e) {
			MJ.showError("DoubePolygon.load: " + e);
		}

		if (o == null)
			o = new DoublePolygon();

		return o;
	}

	/**
	 * Strips array levels, then allows primitives, DoublePolygon and its subclasses, Color, and
	 * classes in the java.awt.color package.
	 */
	private static boolean isStoredType(Class<?> c) {
		while (c.isArray())
			c = c.getComponentType();
		return c.isPrimitive() || DoublePolygon.class.isAssignableFrom(c) || c == Color.class || c.getName().startsWith("java.awt.color.");
	}

	/**
	 * Serializes this polygon to path; IO errors are passed to MJ.showError.
	 */
	public void store(String path) {

		double t = System.currentTimeMillis();

		// Opening a RandomAccessFile in rw mode does not truncate, so the old file is removed
		// first to leave no trailing bytes from a longer earlier write.
		new File(path).delete();
		RandomAccessFile raf = null;
		FileOutputStream fileOut = null;

		try {

			raf = new RandomAccessFile(path, "rw");
			fileOut = new FileOutputStream(raf.getFD());
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			out.writeObject(this);

			if (out != null)
				out.close();

		} catch (java.io.IOException e) {

			MJ.showError("DoubePolygon.store: " + e);
		}

	}

	public static float[] toFloatArray(int[] data) {

		float[] result = new float[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = data[i];
		}
		return result;
	}

	public static float[] toFloatArray(double[] data) {

		float[] result = new float[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = (float) data[i];
		}
		return result;
	}

	public static double[] toDoubleArray(float[] data) {

		double[] result = new double[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = data[i];
		}
		return result;
	}

	/**
	 * Returns {x, y} as float rows sized by x; null when either input is null.
	 */
	public static float[][] toFloatArray(double[] x, double[] y) {

		if (x == null || y == null)
			return null;

		int n = x.length;

		float[][] points = new float[2][n];
		for (int i = 0; i < n; i++) {
			points[0][i] = (float) x[i];
			points[1][i] = (float) y[i];

		}
		return points;
	}

	/**
	 * Every row is sized by the first row's length.
	 */
	public static double[][] toDoubleArray(float[][] data) {

		if (data == null)
			return null;

		int m = data.length > 0 ? data[0].length : 0;
		double[][] ndata = new double[data.length][m];

		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < data[i].length; j++) {
				ndata[i][j] = data[i][j];
			}
		}
		return ndata;
	}

	/**
	 * Equal when both convert to the same vertex count with identical coordinates in the same
	 * order; two null rois are equal as empty polygons.
	 */
	public static boolean equals(Roi roi1, Roi roi2) {

		FloatPolygon p1 = getFloatPolygon(roi1);
		FloatPolygon p2 = getFloatPolygon(roi2);

		if (p1.npoints == p2.npoints) {
			for (int i = 0; i < p1.npoints; i++) {
				if (p1.xpoints[i] != p2.xpoints[i] || p1.ypoints[i] != p2.ypoints[i])
					return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Smallest of the four end-to-end distances.
	 */
	public static double getTipMinDist(DoublePolygon poly1, DoublePolygon poly2) {

		return Geometry.min(getTipDist(poly1, poly2));
	}

	/**
	 * Distances {start1-start2, start1-end2, end1-start2, end1-end2}; all zero when either polygon
	 * is null or empty.
	 */
	public static double[] getTipDist(DoublePolygon poly1, DoublePolygon poly2) {

		if (poly1 == null || poly2 == null || poly1.npoints <= 0 || poly2.npoints <= 0)
			return new double[4];

		double[] xs = new double[2];
		double[] ys = new double[2];
		double[] xs2 = new double[2];
		double[] ys2 = new double[2];

		xs[0] = poly1.xpoints[0];
		xs[1] = poly1.xpoints[poly1.npoints - 1];
		xs2[0] = poly2.xpoints[0];
		xs2[1] = poly2.xpoints[poly2.npoints - 1];
		ys[0] = poly1.ypoints[0];
		ys[1] = poly1.ypoints[poly1.npoints - 1];
		ys2[0] = poly2.ypoints[0];
		ys2[1] = poly2.ypoints[poly2.npoints - 1];

		double[] dist = new double[4];
		int k = 0;
		for (int i = 0; i < xs.length; i++) {
			for (int j = 0; j < xs2.length; j++) {
				dist[k++] = Geometry.getDist(xs[i], ys[i], xs2[j], ys2[j]);
			}
		}
		return dist;
	}

	/**
	 * Repeatedly merges the pair with the closest ends until one polygon remains, changing both
	 * the list and the polygons in it. Returns null unless exactly one polygon is left.
	 */
	public static DoublePolygon concatenate(ArrayList<DoublePolygon> polygons) {

		while (polygons.size() > 1) {
			DoublePolygon[] pos = polygons.toArray(new DoublePolygon[0]);

			int selectedA = -1;
			int selectedB = -1;
			double min = Double.MAX_VALUE;

			for (int i = 0; i < pos.length; i++) {
				for (int j = i + 1; j < pos.length; j++) {

					double dist = getTipMinDist(pos[i], pos[j]);
					if (dist < min) {
						min = dist;
						selectedA = i;
						selectedB = j;
					}
				}
			}

			if (selectedA >= 0 && selectedB >= 0) {
				pos[selectedA].concatenate(pos[selectedB]);
				polygons.remove(pos[selectedB]);
			} else {
				break;
			}
		}

		return polygons.size() == 1 ? polygons.get(0) : null;
	}

	public DoublePolygon[] segment(DoublePolygon segmentPoly) {
		return segment(this, segmentPoly);
	}

	/**
	 * Splits seed at the vertices nearest each crossing with segmentPoly, or returns seed alone
	 * when they do not cross.
	 */
	public static DoublePolygon[] segment(DoublePolygon seed, DoublePolygon segmentPoly) {

		if (seed.cross(segmentPoly)) {
			DoublePolygon inter = seed.getIntersection(segmentPoly);
			int[] index = new int[inter.npoints];
			for (int i = 0; i < inter.npoints; i++) {
				index[i] = seed.getNearestIndex(inter.xpoints[i], inter.ypoints[i]);
			}
			return seed.split(index);
		} else {
			return new DoublePolygon[] { seed };
		}
	}

	public DoublePolygon getSheath(double width) {

		return getSheath(this, width);
	}

	/**
	 * Builds a closed outline around the path at distance width/2: a ten-point half-circle around
	 * the first vertex, one side along the interior vertices, a half-circle at the last vertex,
	 * then the other side back. Both sides are thinned with a radial distance of 1 before joining,
	 * and the first point is repeated to close.
	 */
	public static DoublePolygon getSheath(DoublePolygon poly, double width) {

		DoublePolygon sheath = new DoublePolygon();

		if (poly == null)
			return sheath;

		DoublePolygon sheath2 = new DoublePolygon();

		int division = 10;

		for (int i = 0; i < poly.npoints; i++) {

			DoublePolygon axis = poly.getPerpendicularAxis(i, 2, width);
			if (axis.npoints > 2) {

				if (i > 0) { // oriented
					// Cross product of the previous edge with the vector to axis[0]; reversing
					// when it is non-negative keeps axis[0] on the same side of the path at every
					// vertex, so sheath gathers one side and sheath2 the other.
					double a = (poly.xpoints[i] - poly.xpoints[i - 1]) * (axis.ypoints[0] - poly.ypoints[i - 1]) - (poly.ypoints[i] - poly.ypoints[i - 1])
							* (axis.xpoints[0] - poly.xpoints[i - 1]);
					if (a >= 0)
						axis.reverse();
				}

				if (i == 0) {
					for (int j = 0; j < division; j++) {
						// Sweeps axis end 2 around the vertex in steps of pi/10 at distance
						// width/2 to draw the cap.
						FloatPoint r = getProjectionPoint(axis.xpoints[2], axis.ypoints[2], axis.xpoints[1], axis.ypoints[1], -(Math.PI / division) * j, width);
						sheath.addPoint(r);
					}
				} else if (i == poly.npoints - 1) {
					for (int j = 0; j < division; j++) {
						FloatPoint r = getProjectionPoint(axis.xpoints[0], axis.ypoints[0], axis.xpoints[1], axis.ypoints[1], -(Math.PI / division) * j, width);
						sheath.addPoint(r);
					}
				} else {
					sheath.addPoint(axis.xpoints[0], axis.ypoints[0]);
				}
				sheath2.addPoint(axis.xpoints[2], axis.ypoints[2]);
			}
		}

		sheath.simplify(SIMPLIFY_RADIAL_DISTANCE, 1);
		sheath2.simplify(SIMPLIFY_RADIAL_DISTANCE, 1);

		sheath2.reverse();
		sheath.addPoint(sheath2);
		if (sheath.npoints > 0)
			sheath.addPoint(sheath.xpoints[0], sheath.ypoints[0]);

		return sheath;
	}

	public DoublePolygon getBoundary(double maxWidth, double power, double roundedEnd0, double roundedEnd1) {

		return getBoundary(this, maxWidth, power, roundedEnd0, roundedEnd1);
	}

	/**
	 * Like getSheath, but the width tapers from maxWidth at the middle vertex by power times the
	 * squared relative distance from it, and the end caps' depth follows roundedEnd0 and
	 * roundedEnd1. maxWidth is recorded in w and the centre-line length including the cap tips in
	 * l.
	 */
	public static DoublePolygon getBoundary(DoublePolygon poly, double maxWidth, double power, double roundedEnd0, double roundedEnd1) {

		DoublePolygon sheath = new DoublePolygon();

		if (poly == null)
			return sheath;

		poly = poly.duplicate();
		DoublePolygon sheath2 = new DoublePolygon();

		FloatPoint lastRounded0 = null;
		FloatPoint lastRounded1 = null;

		int division = 10;

		// A rounding below 1 first extends the path by a point maxWidth*(1-roundedEnd)/2 beyond
		// that end.
		if (roundedEnd0 < 1) {
			FloatPoint r = poly.getProjectedPoint(0, Math.PI, maxWidth * (1 - roundedEnd0));
			poly.addPoint(r, true);
		}

		if (roundedEnd1 < 1 && poly.npoints > 1) {
			FloatPoint r = poly.getProjectedPoint(poly.npoints - 1, Math.PI, maxWidth * (1 - roundedEnd1));
			poly.addPoint(r);
		}

		int npoint = poly.npoints;
		int medIndex = (npoint - 1) / 2;

		for (int i = 0; i < npoint; i++) {

			// With 5 points, maxWidth 1 and power 0.4, the middle index 2 gets width 1, indices 1
			// and 3 get 0.9 and the ends 0.6.
			double dn = (double) Math.abs(i - medIndex) / medIndex;
			double currentW = dn * dn * -power + maxWidth;
			DoublePolygon axis = poly.getPerpendicularAxis(i, 2, currentW);

			if (axis.npoints > 2) {

				if (i > 0) { // oriented
					double a = (poly.xpoints[i] - poly.xpoints[i - 1]) * (axis.ypoints[0] - poly.ypoints[i - 1]) - (poly.ypoints[i] - poly.ypoints[i - 1])
							* (axis.xpoints[0] - poly.xpoints[i - 1]);
					if (a >= 0)
						axis.reverse();
				}

				if (i == 0) {
					for (int j = 1; j < division; j++) {
						FloatPoint r = getProjectionPoint(axis.xpoints[2], axis.ypoints[2], axis.xpoints[1], axis.ypoints[1], -(Math.PI / division) * j, currentW, currentW * roundedEnd0);
						sheath.addPoint(r);
					}
					lastRounded0 = getProjectionPoint(axis.xpoints[2], axis.ypoints[2], axis.xpoints[1], axis.ypoints[1], Math.PI / 2, currentW, currentW * roundedEnd0);
				} else if (i == poly.npoints - 1) {
					for (int j = 1; j < division; j++) {
						FloatPoint r = getProjectionPoint(axis.xpoints[0], axis.ypoints[0], axis.xpoints[1], axis.ypoints[1], -(Math.PI / division) * j, currentW, currentW * roundedEnd1);
						sheath.addPoint(r);
					}
					lastRounded1 = getProjectionPoint(axis.xpoints[0], axis.ypoints[0], axis.xpoints[1], axis.ypoints[1], Math.PI / 2, currentW, currentW * roundedEnd1);
				} else {
					sheath.addPoint(axis.xpoints[0], axis.ypoints[0]);
				}
				sheath2.addPoint(axis.xpoints[2], axis.ypoints[2]);
			}
		}

		sheath.simplify(SIMPLIFY_RADIAL_DISTANCE, 0.5);
		sheath2.simplify(SIMPLIFY_RADIAL_DISTANCE, 0.5);

		sheath2.reverse();

		sheath.addPoint(sheath2);

		sheath.w = (float) maxWidth;

		// The cap tips are added to the copy only to measure l; the outline itself is unaffected.
		if (lastRounded0 != null && lastRounded1 != null) {
			poly.addPoint(lastRounded0, true);
			poly.addPoint(lastRounded1);
		}
		sheath.l = (float) poly.getLength(true);

		if (sheath.npoints > 0)
			sheath.addPoint(sheath.xpoints[0], sheath.ypoints[0]);

		return sheath;
	}

	public DoublePolygon getEllipse(int nSides) {

		return getEllipse(this, nSides);
	}

	/**
	 * Fits an ellipse to the vertices around the centroid with FitEllipse and samples nSides
	 * points into a POLYGON.
	 */
	public static DoublePolygon getEllipse(DoublePolygon poly, int nSides) {

		FloatPoint mean = poly.getCentroid();

		double[][] P = poly.points(true);
		double[] varEllipse = FitEllipse.direct(P, mean.x, mean.y);
		double[] ell = FitEllipse.varToDimensions(varEllipse);

		double[][] xy = FitEllipse.testEllipse(ell[2], ell[3], ell[4], ell[0], ell[1], 0, nSides);

		DoublePolygon ellipse = new DoublePolygon(POLYGON);
		for (int i = 0; i < xy.length; i++) {
			ellipse.addPoint(xy[i][0], xy[i][1]);
		}

		return ellipse;
	}

	/**
	 * Median edge length; NaN with no points.
	 */
	public double getInterval() {

		if (npoints > 0) {
			double[] intervals = new double[npoints - 1];
			for (int i = 0; i < npoints - 1; i++) {
				intervals[i] = Geometry.getDist(xpoints[i], ypoints[i], xpoints[i + 1], ypoints[i + 1]);
			}
			return Geometry.median(intervals);
		}
		return Double.NaN;
	}

	/**
	 * Samples a full circle from angle -pi with step pi*interval/(3r): r 3 with interval 0.5 gives
	 * a 10-degree step and 36 points.
	 */
	public static FloatPolygon getOvalPolygon(double xc, double yc, double r, double interval) {

		double a = Math.PI * interval / r;
		a = a / 3;
		int index = 0;
		FloatPolygon oval = new FloatPolygon();

		while (index < 2 * Math.PI / a) {
			oval.addPoint(xc + r * Math.cos(-Math.PI + index * a), yc + r * Math.sin(-Math.PI + index * a));
			index++;
		}

		return oval;
	}

	/**
	 * steps points evenly around the circle, starting at angle -pi, the leftmost point.
	 */
	public static DoublePolygon getOval(double xc, double yc, double r, int steps) {

		double a = 2 * Math.PI / steps;
		int index = 0;
		DoublePolygon oval = new DoublePolygon();

		while (index < steps) {
			oval.addPoint(xc + r * Math.cos(-Math.PI + index * a), yc + r * Math.sin(-Math.PI + index * a));
			index++;
		}

		return oval;
	}

	public static Roi getCircleRoi(Roi source) {
		return getCircleRoi(source, 0);
	}

	/**
	 * Circle of the same area centred on the centroid, widened by margin: area 314.16 gives radius
	 * 10 before the margin. Position and stroke colour are copied from source.
	 */
	public static Roi getCircleRoi(Roi source, double margin) {

		DoublePolygon poly = new DoublePolygon(source);
		double a = poly.getArea();
		FloatPoint mean = poly.getCentroid();

		double r = Math.sqrt(a / Math.PI);
		r = r + margin;

		Roi roi = new OvalRoi(mean.x - r, mean.y - r, r * 2, r * 2);
		roi.setPosition(source.getPosition());
		roi.setStrokeColor(source.getStrokeColor());

		return roi;
	}

	/**
	 * Fits an ellipse to the roi's vertices and builds an EllipseRoi from major-axis end points at
	 * the centroid plus and minus half of ell[2] along ell[4], treated as degrees, with aspect
	 * ratio ell[3]/ell[2]. The vertices are also written to the log.
	 */
	public static Roi getEllipseRoi(Roi source) {

		DoublePolygon poly = new DoublePolygon(source);
		FloatPoint mean = poly.getCentroid();

		poly.log();

		double[][] P = poly.points();
		double[] varEllipse = FitEllipse.direct(P, mean.x, mean.y);
		double[] ell = FitEllipse.varToDimensions(varEllipse);

		double xc = (ell[2] * Math.cos(ell[4] / 180 * Math.PI)) / 2;
		double yc = -(ell[2] * Math.sin(ell[4] / 180 * Math.PI)) / 2;

		double x1 = mean.x - xc;
		double x2 = mean.x + xc;
		double y1 = mean.y - yc;
		double y2 = mean.y + yc;

		double r = ell[3] / ell[2];

		Roi roi = new EllipseRoi(x1, y1, x2, y2, r);
		roi.setPosition(source.getPosition());
		roi.setStrokeColor(source.getStrokeColor());

		return roi;
	}

	/**
	 * Circle centred on the vertex mean whose radius reaches the farthest vertex, plus margin.
	 */
	public static Roi getSurroundingCircleRoi(Roi source, double margin) {

		DoublePolygon poly = new DoublePolygon(source);
		FloatPoint mean = poly.getMeanPosition();

		double r = poly.getMaxDist(mean);
		r = r + margin;

		Roi roi = new OvalRoi(mean.x - r, mean.y - r, r * 2, r * 2);
		roi.setPosition(source.getPosition());
		roi.setStrokeColor(source.getStrokeColor());

		return roi;
	}

	/**
	 * interval samples from start to end at k = 0, 1/(interval-1), ..., 1, so 5 samples sit at k
	 * 0, 0.25, 0.5, 0.75, 1. The explicit end point that follows is dropped by the EPSILON check
	 * unless rounding left the last sample more than EPSILON away.
	 */
	public static DoublePolygon getLine(double startX, double startY, double endX, double endY, int interval) {
		DoublePolygon line = new DoublePolygon(POLYLINE);

		double k = 0;
		double step = 1D / (interval - 1);
		for (int i = 0; i < interval; i++) {
			line.addPoint((1 - k) * startX + k * endX, (1 - k) * startY + k * endY);

			k += step;
		}
		line.addPoint(endX, endY);

		return line;
	}

	public DoublePolygon[] getConcentricPolygon(FloatPoint p0, double step) {
		return getConcentricPolygon(this, p0, step);
	}

	/**
	 * Casts 180 rays, 2 degrees apart, from p0 and, where a ray meets poly, divides the segment
	 * from p0 to the nearest crossing into nStep samples. Ring j collects the j-th sample of every
	 * such ray, from p0 itself at j 0 out to the boundary; nStep is the farthest vertex distance
	 * over step, rounded.
	 */
	public static DoublePolygon[] getConcentricPolygon(DoublePolygon poly, FloatPoint p0, double step) {

		double bound = poly.getMaxDist(p0.x, p0.y);

		int steps = 180;
		int nStep = (int) Math.round((bound / step));

		double angle = 2 * Math.PI / steps;

		double r = 0;
		DoublePolygon[] isos = new DoublePolygon[nStep];

		for (int i = 0; i < nStep; i++) {
			isos[i] = new DoublePolygon(POLYLINE);
		}

		for (int i = 0; i < steps; i++) {

			double x = p0.x + Math.cos(r) * 1;
			double y = p0.y + Math.sin(r) * 1;

			// maxUpBack 0 and maxUpFront 1 keep only crossings in the ray's forward direction,
			// with no far limit.
			DoublePolygon line = getIntersection(p0.x, p0.y, x, y, poly, 0, 1);
			int index = line.getNearestIndex(p0.x, p0.y);

			// An empty crossing list gives index 0, which fails this test, so that ray adds
			// nothing.
			if (index < line.npoints) {

				x = line.xpoints[index];
				y = line.ypoints[index];

				DoublePolygon interp = getLine(p0.x, p0.y, x, y, nStep);

				for (int j = 0; j < nStep; j++) {
					// add skips the EPSILON check so each ring keeps one sample per ray that hit
					// the polygon.
					isos[j].add(interp.xpoints[j], interp.ypoints[j]);
				}
			}
			r += angle;
		}

		return isos;
	}

	/**
	 * Pads both sides with wrap values taken from the other end: {a,b,c,d} with wrap 1 becomes
	 * {d,a,b,c,d,a}. A wrap of 0 or less returns the same array.
	 */
	public static float[] wrap(float[] data, int wrap) {

		if (wrap > 0) {

			int size = data.length;
			float[] wrapped = new float[size + 2 * wrap];
			for (int d = 0; d < size; d++) {
				wrapped[d + wrap] = data[d];
			}
			for (int w = 0; w < wrap; w++) {
				wrapped[w] = data[size - wrap + w];
				wrapped[size + wrap + w] = data[w];
			}
			return wrapped;
		} else {
			return data;
		}
	}

	/**
	 * Removes wrap values from each side, undoing wrap.
	 */
	public static float[] unwrap(float[] data, int wrap) {

		return (wrap > 0) ? Arrays.copyOfRange(data, wrap, data.length - wrap) : data;
	}

	/**
	 * Returns an open path drawing a shaft from a to b and two barbs at b: each barb tip lies
	 * arrowLength back from b along the shaft and arrowWidth to one side. a (0,0), b (10,0),
	 * length 2 and width 1 give tips (8,1) and (8,-1).
	 */
	public static DoublePolygon getArrowPolygon(double pax, double pay, double pbx, double pby, double arrowLength, double arrowWidth) {
		double dx = pbx - pax;
		double dy = pby - pay;
		double len = Math.sqrt(dx * dx + dy * dy);
		double crf1 = len - arrowLength;
		double crf2 = len - arrowLength;
		double sx = arrowWidth;
		double sy = -arrowWidth;
		double xcrx = (dy / len);
		double xcry = (dx / len);
		double crx1 = (crf1 * xcry - sx * xcrx + pax) * 1;
		double cry1 = (crf1 * xcrx + sx * xcry + pay) * 1;
		double crx2 = (crf2 * xcry - sy * xcrx + pax) * 1;
		double cry2 = (crf2 * xcrx + sy * xcry + pay) * 1;

		DoublePolygon arrows = new DoublePolygon(POLYLINE);

		arrows.addPoint(pax, pay);
		arrows.addPoint(pbx, pby);

		arrows.addPoint(crx2, cry2);
		arrows.addPoint(pbx, pby);

		arrows.addPoint(crx1, cry1);
		arrows.addPoint(pbx, pby);

		arrows.addPoint(pax, pay);

		return arrows;
	}

	/**
	 * Interleaves coordinates as x0, y0, x1, y1 and so on.
	 */
	public static double[] toDouble(DoublePolygon polygon) {
		double[] a = new double[2 * polygon.npoints];
		for (int i = 0; i < polygon.npoints; i++) {
			a[i * 2] = polygon.xpoints[i];
			a[(i * 2) + 1] = polygon.ypoints[i];
		}
		return a;
	}

	/**
	 * frac weights p1: 1 gives p1, 0 gives p2, and 0.25 gives 0.25*p1 + 0.75*p2.
	 */
	public static FloatPoint getInterpolatedPoint(FloatPoint p1, FloatPoint p2, double frac) {
		return new FloatPoint(p1.x * frac + p2.x * (1 - frac), p1.y * frac + p2.y * (1 - frac));
	}

	public static Polygon interpolatePolygon(Polygon poly) {
		return interpolatePolygon(poly, 0, 0);
	}

	/**
	 * Fills each edge, the closing edge included, with rounded points about one unit apart, then
	 * shifts all by (dx,dy). An edge whose rounded length is 1 or less adds only its end point.
	 */
	public static Polygon interpolatePolygon(Polygon poly, int dx, int dy) {
		Polygon interp = new Polygon();
		interp.addPoint(poly.xpoints[0] + dx, poly.ypoints[0] + dy);
		for(int i = 1; i <= poly.npoints; i++){
			int x1 = poly.xpoints[i - 1], y1 = poly.ypoints[i - 1], x2 = i < poly.npoints ? poly.xpoints[i] : poly.xpoints[i-poly.npoints], y2 = i < poly.npoints ? poly.ypoints[i] : poly.ypoints[i-poly.npoints];
			int length = (int) Math.round(Geometry.getDist(x1, y1, x2, y2));
			if (length > 1){
				for(int k = 1; k <= length; k++) {
					double f = ((double) k)/length;
					interp.addPoint((int) Math.round(x1 * (1-f) + x2 * f) + dx, (int) Math.round(y1 * (1-f) + y2 * f) + dy);
				}
			} else {
				interp.addPoint(x2 + dx, y2 + dy);
			} 
		}
		return interp;
	}
	
	/**
	 * Copies every vertex shifted by (dx,dy).
	 */
	public static Polygon translate(Polygon poly, int dx, int dy) {
		Polygon interp = new Polygon();
		for(int i = 0; i < poly.npoints; i++){
			interp.addPoint(poly.xpoints[i] + dx, poly.ypoints[i] + dy);
		}
		return interp;
	}

	/**
	 * Plots x against y for the valid vertices, titled with the name.
	 */
	public void plot() {
		plot(name, Arrays.copyOf(xpoints, npoints), Arrays.copyOf(ypoints, npoints));
	}

	/**
	 * Uses the indices as x values.
	 */
	public static void plot(String name, float[] y) {
		float[] x = new float[y.length];
		for (int i = 0; i < y.length; i++) {
			x[i] = i;
		}
		plot(name, x, y);
	}

	public static void plot(String name, float[] x, float[] y) {
		Plot p = new Plot(name, "x", "y", x, y);
		p.show();
	}

	/**
	 * Appends a copy of the first vertex; the EPSILON check skips it when the path already ends
	 * there, unless type is POINT.
	 */
	public void close() {
		if (npoints > 1) {
			addPoint(xpoints[0], ypoints[0]);
		}
	}

	/**
	 * Appends the points in reverse with x negated, mirroring the path across x = 0; a last point
	 * on that axis is not doubled because of the EPSILON check.
	 */
	public void closeVertically() {
		int l = npoints;
		for (int i = 0; i < l; i++) {
			int j = l - i - 1;
			addPoint(-xpoints[j], ypoints[j]);
		}
	}

	/**
	 * Same, negating y to mirror the path across y = 0.
	 */
	public void closeHorizontally() {
		int l = npoints;
		for (int i = 0; i < l; i++) {
			int j = l - i - 1;
			addPoint(xpoints[j], -ypoints[j]);
		}
	}

	public void draw(Graphics g) {
		draw(g, false);
	}

	public void draw(Graphics g, boolean fill) {
		draw(this, g, fill);
	}

	/**
	 * Strokes or fills the path with this polygon's stroke width and colour, closing it back to
	 * vertex 0 for POLYGON.
	 */
	public static void draw(DoublePolygon poly, Graphics g, boolean fill) {

		Graphics2D g2d = (Graphics2D) g;
		GeneralPath path = new GeneralPath();

		g2d.setStroke(poly.getBasicStroke());
		g2d.setColor(poly.getColor());

		path.moveTo(poly.xpoints[0], poly.ypoints[0]);
		for (int i = 1; i < poly.npoints; i++) {
			path.lineTo(poly.xpoints[i], poly.ypoints[i]);
		}

		if (poly.type == POLYGON)
			path.lineTo(poly.xpoints[0], poly.ypoints[0]);

		if (fill)
			g2d.fill(path);
		else
			g2d.draw(path);
	}

	/**
	 * Uses the stroke and colour already set on the graphics.
	 */
	public static void drawLine(Graphics g, float xA, float yA, float xB, float yB) {

		Graphics2D g2d = (Graphics2D) g;
		GeneralPath path = new GeneralPath();

		path.moveTo(xA, yA);
		path.lineTo(xB, yB);

		g2d.draw(path);
	}
}
