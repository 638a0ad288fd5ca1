package iu.ducret.MicrobeJ;

/**
 * Orthogonal projection of a point on a polyline/polygon (DoublePolygon.getProjectionOrthogonal):
 * x, y are the foot of the projection, projection its distance to the point, distance the arc length
 * from the first vertex to the foot, length the whole path length and index the segment. Empty
 * (NaN) when nothing was projected.
 */
public class ProjectionPoint extends FloatPoint {

    private static final long serialVersionUID = 1L;
    public float projection = Float.NaN;
    public float distance = Float.NaN;
    public float length = Float.NaN;
    public int index = -1;
    public boolean isOnSegment;

    /**
     * Emptiness follows the foot coordinates, not index or projection, so a point with a foot but
     * no segment index still counts as set.
     */
    public boolean isEmpty() {
        return isNaN();
    }

    /** Arc position of the foot as a fraction of the path length (below 0 or above 1 beyond the ends). */
    public double getRelativePosition() {
        // NaN when either field is unset; e.g. distance 5 on a length of 20 gives 0.25.
        return distance / length;
    }

    public boolean isOnSegment() {
        return isOnSegment;
    }

    public void setOnSegment(boolean b) {
        isOnSegment = b;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ") index=" + index + " projection=" + projection + " distance=" + distance + " length=" + length;
    }
}
