package iu.ducret.MicrobeJ;

/**
 * A position of a track (or a displacement vector between two positions). x, y are the working
 * coordinates; xAbs, yAbs the absolute pixel coordinates in the image; parent the particle the
 * position was taken from (may be null).
 */
public class Coordinate extends FloatPoint {

    private static final long serialVersionUID = 1L;
    public float xAbs;
    public float yAbs;
    public Particle parent;

    /** The undefined coordinate (NaN). */
    public Coordinate() {
        // With NaN coordinates, every distance and angle computed from this one is NaN too.
        this(Double.NaN, Double.NaN);
    }

    public Coordinate(double x, double y) {
        // The absolute position is taken equal to the working one, with no parent.
        this(x, y, x, y, null);
    }

    public Coordinate(Particle p) {
        // p must not be null.
        this(p.getX(), p.getY(), p.getX(), p.getY(), p);
    }

    public Coordinate(double x, double y, double xAbs, double yAbs, Particle parent) {
        super(x, y);
        this.xAbs = (float) xAbs;
        this.yAbs = (float) yAbs;
        this.parent = parent;
    }

    /** Length of this vector. */
    public double getDist() {
        // Measured from the origin, so this only makes sense for a vector such as the result of
        // substract.
        return Math.sqrt(x * x + y * y);
    }

    public double getDist(Coordinate c) {
        return Geometry.getDist(this, c);
    }

    public double getDist(double px, double py) {
        return Geometry.getDist(x, y, px, py);
    }

    /** Direction of this vector, in radians (-PI..PI]. */
    public double getSignedAngle() {
        return Math.atan2(y, x);
    }

    /** Angle at vertex b between this and c (0..PI). */
    public double getAngle(Coordinate b, Coordinate c) {
        return Geometry.getAngle(this, b, c);
    }

    /** Signed angle (-PI..PI] turning from the direction a->b to the direction c->d. */
    public static double getSignedAngle(Coordinate a, Coordinate b, Coordinate c, Coordinate d) {
        // The difference of two atan2 values lies in (-2PI, 2PI); the loops fold it into (-PI,
        // PI]. Turning from a direction of 170° to one of -170° gives -340°, which folds to +20°.
        double angle = Math.atan2(d.y - c.y, d.x - c.x) - Math.atan2(b.y - a.y, b.x - a.x);
        while (angle > Math.PI)
            angle -= 2 * Math.PI;
        while (angle <= -Math.PI)
            angle += 2 * Math.PI;
        return angle;
    }

    /** Vector this - c. */
    public Coordinate substract(Coordinate c) {
        // The vector's absolute coordinates equal its working ones, and it has no parent.
        return new Coordinate(x - c.x, y - c.y);
    }

    /** Point at the fraction f of the way from this to c (f = 0.5: the middle). */
    public Coordinate getCenter(Coordinate c, double f) {
        // f outside 0..1 extrapolates beyond this or c. The result has no parent.
        return new Coordinate(x + (c.x - x) * f, y + (c.y - y) * f, xAbs + (c.xAbs - xAbs) * f, yAbs + (c.yAbs - yAbs) * f, null);
    }
}
