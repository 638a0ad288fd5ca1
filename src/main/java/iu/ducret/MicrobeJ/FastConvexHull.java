package iu.ducret.MicrobeJ;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Convex hull of a point set by the monotone chain method, in O(n log n). The hull is returned
 * counter-clockwise (in a y-up frame) without repeating its first point; collinear points on the
 * edges are dropped.
 */
public class FastConvexHull {

    public ArrayList<Point2D.Double> execute(ArrayList<Point2D.Double> points) {
        ArrayList<Point2D.Double> sorted = new ArrayList<>(points);
        // The monotone chain needs the points sorted by x, then by y.
        Collections.sort(sorted, (a, b) -> a.x != b.x ? Double.compare(a.x, b.x) : Double.compare(a.y, b.y));
        int n = sorted.size();
        // With fewer than 3 points, the sorted input is returned as is, duplicates included.
        if (n < 3)
            return sorted;
        // Each point is pushed at most once per chain, so 2n slots suffice.
        Point2D.Double[] hull = new Point2D.Double[2 * n];
        int k = 0;
        for (int i = 0; i < n; i++) { // lower hull
            // A result of <= 0 pops clockwise and collinear turns, which is why collinear edge
            // points are dropped.
            while (k >= 2 && cross(hull[k - 2], hull[k - 1], sorted.get(i)) <= 0)
                k--;
            hull[k++] = sorted.get(i);
        }
        // t = k + 1 stops the upper chain from popping the finished lower chain.
        for (int i = n - 2, t = k + 1; i >= 0; i--) { // upper hull
            while (k >= t && cross(hull[k - 2], hull[k - 1], sorted.get(i)) <= 0)
                k--;
            hull[k++] = sorted.get(i);
        }
        ArrayList<Point2D.Double> result = new ArrayList<>();
        // The last hull point repeats the first, so it is left out.
        for (int i = 0; i < k - 1; i++)
            result.add(hull[i]);
        return result;
    }

    private static double cross(Point2D.Double o, Point2D.Double a, Point2D.Double b) {
        return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
    }
}
