/*
 * Checks geometric helpers on small hand-built shapes whose answers can be worked out by hand:
 * convex hull, projection onto a polyline, polygon length and splitting, ellipse fits, masks and
 * contours with holes, hit tests on sub-pixel outlines, the channel mask calculator, Voronoi
 * lines, skeleton pruning and signed angles. Each test builds its input as pixels or coordinates,
 * calls a static helper or a new object, and compares the result with a known value. count and sum
 * give the number of non-zero pixels and the total of all pixels in a result image.
 */
package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.process.ByteProcessor;
import ij.process.FloatPolygon;
import ij.process.ImageProcessor;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import org.junit.Test;

/** Geometric rules of group C: hull, projection, ellipse fit, masks, Voronoi lines, skeleton pruning. */
public class GeometryRoiMaskTest {

    @Test
    public void convexHullDropsInnerAndCollinearPoints() {
        ArrayList<Point2D.Double> points = new ArrayList<>();
        // A 4 by 4 square plus a midpoint on its bottom edge, the centre and a point inside; only
        // the four corners should remain.
        double[][] xy = {{0, 0}, {2, 0}, {4, 0}, {4, 4}, {0, 4}, {2, 2}, {1, 3}};
        for (double[] p : xy)
            points.add(new Point2D.Double(p[0], p[1]));
        ArrayList<Point2D.Double> hull = new FastConvexHull().execute(points);
        assertEquals(4, hull.size());
        assertFalse(hull.contains(new Point2D.Double(2, 0)));
        assertFalse(hull.contains(new Point2D.Double(2, 2)));
    }

    @Test
    public void projectionOnAndBeyondAPolyline() {
        DoublePolygon line = new DoublePolygon(DoublePolygon.POLYLINE);
        line.addPoint(0, 0);
        line.addPoint(10, 0);
        line.addPoint(10, 10);
        // (4,3) drops onto the first segment at (4,0), 3 away from it, and 4 along a polyline 20
        // long is 0.2 of the way.
        ProjectionPoint p = line.getProjectionOrthogonal(4, 3);
        assertTrue(p.isOnSegment());
        assertEquals(4, p.x, 1e-6);
        assertEquals(0, p.y, 1e-6);
        assertEquals(3, p.projection, 1e-6);
        assertEquals(0.2, p.getRelativePosition(), 1e-6);
        // (-5,1) projects before the start of the line, so it lies on no segment and its relative
        // position is negative.
        ProjectionPoint before = line.getProjectionOrthogonal(-5, 1);
        assertFalse(before.isOnSegment());
        assertTrue(before.getRelativePosition() < 0);
    }

    @Test
    public void lengthFollowsPointsAddedBeforeTheRoiIsBuilt() {
        DoublePolygon line = new DoublePolygon(DoublePolygon.POLYLINE);
        line.addPoint(0, 0);
        line.addPoint(10, 0);
        assertEquals(10, line.getLength(), 1e-6);
        line.addPoint(10, 5);
        line.getRoi();
        // 15 = 10 + 5: the third point counts even though getRoi was called after it was added.
        assertEquals(15, line.getLength(), 1e-6);
    }

    @Test
    public void aSquareOpenedOnAnEdgeKeepsAllItsCorners() {
        DoublePolygon square = new DoublePolygon(new float[] {0, 10, 10, 0}, new float[] {0, 0, 10, 10}, DoublePolygon.POLYGON);
        // Splitting the closed square at (5,0) opens it into one polyline rather than two pieces.
        DoublePolygon[] open = square.split(5, 0);
        assertEquals(1, open.length);
        // from the split point round the four corners and back to it
        assertEquals(6, open[0].npoints);
        // Four sides of 10 give 40.
        assertEquals(40, open[0].getLength(), 1e-6);
    }

    @Test
    public void ellipsesFitToPointsAndToARodKeepTheirAxes() {
        double[][] points = FitEllipse.testEllipse(40, 20, 30, 100, 50, 0, 36);
        // The fit must give back, to 1e-6, the five values that generated the points.
        double[] e = FitEllipse.varToDimensions(FitEllipse.direct(points, 98f, 53f));
        double[] expected = {100, 50, 40, 20, 30};
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], e[i], 1e-6);
        // the ellipse outline of a rod lying along x = y (y down) lies along it too
        Roi ellipse = Contour.fitEllipse(new PolygonRoi(new float[] {12, 52, 48, 8}, new float[] {8, 48, 52, 12}, Roi.POLYGON));
        // The rod runs from about (10,10) to (50,50), so points on that diagonal lie inside the
        // fitted outline, while (14,46), across the diagonal, lies outside.
        assertTrue(ellipse.contains(14, 14) && ellipse.contains(46, 46));
        assertFalse(ellipse.contains(14, 46));
    }

    @Test
    public void maskOfARoiWithAHoleAndItsContours() {
        Roi roi = new Roi(10, 10, 10, 6);
        Roi hole = new Roi(12, 12, 2, 2);
        ImageProcessor mask = ListOfRoi.getMask(roi, new Roi[] {hole}, 2, 1);
        assertEquals(22, mask.getWidth());
        // 224 = (60 - 4) * 4: the rectangle's 60 pixels less the hole's 4, times four.
        assertEquals((60 - 4) * 4, count(mask));

        ByteProcessor bin = new ByteProcessor(20, 10);
        bin.setValue(255);
        bin.fill(new Roi(0, 2, 6, 6)); // touches the left edge
        bin.fill(new Roi(10, 2, 6, 6));
        bin.set(12, 4, 0); // one-pixel hole
        ContourRoi[] rois = ListOfRoi.getContourRoi(bin);
        assertEquals(2, rois.length);
        // The piece touching the left edge comes first and is flagged as on the edge, and the
        // other keeps its one-pixel hole.
        assertTrue(rois[0].isOnEdge());
        assertEquals(1, rois[1].getHoles().length);
        assertEquals(1, ListOfRoi.getContourRoi(bin, true, true).length);
    }

    @Test
    public void aClickInsideASubPixelOutlineHitsIt() {
        PolygonRoi outline = new PolygonRoi(new FloatPolygon(new float[] {10.5f, 40.2f, 40.2f, 10.5f}, new float[] {5.3f, 5.3f, 15.1f, 15.1f}), Roi.POLYGON);
        // The outline is set at channel, slice and frame 1, the same position that the contains
        // calls ask about.
        outline.setPosition(1, 1, 1);
        // (25,10) falls inside the outline's span of 10.5 to 40.2 by 5.3 to 15.1, and (25,20) lies
        // below it.
        assertTrue(new ListOfRoi(outline).contains(25, 10, 1, 1, 1));
        assertFalse(new ListOfRoi(outline).contains(25, 20, 1, 1, 1));
    }

    @Test
    public void maskCalculatorCombinesChannelsLeftToRight() {
        ByteProcessor left = new ByteProcessor(10, 10), top = new ByteProcessor(10, 10);
        left.setValue(255);
        left.fill(new Roi(0, 0, 5, 10));
        top.setValue(255);
        top.fill(new Roi(0, 0, 10, 5));
        ImageProcessor[] channels = {left, top};
        // left covers columns 0 to 4 and top rows 0 to 4, so their AND is the 5 by 5 corner of 25
        // pixels.
        ImageProcessor and = ImMaskCalculator.getMask(1, channels, "C1 AND C2");
        assertEquals(25, count(and));
        assertTrue(and.get(2, 2) != 0);
        // Lower-case names are accepted; with 2 as the first argument the result has 100 set
        // pixels, and (4,14) is set even though it is past the 10 rows of each channel.
        ImageProcessor subtract = ImMaskCalculator.getMask(2, channels, "c1 subtract c2");
        assertEquals(100, count(subtract));
        assertTrue(subtract.get(4, 14) != 0);
        // An empty expression gives 75 pixels, the union of both halves: 50 + 50 - 25.
        assertEquals(75, count(ImMaskCalculator.getMask(1, channels, "")));
        try {
            ImMaskCalculator.getMask(1, channels, "C1 AND C3");
            fail();
        } catch (IllegalArgumentException e) {
            // unknown channel
        }
    }

    @Test
    public void voronoiLineLiesHalfwayBetweenParticles() {
        ByteProcessor seeds = new ByteProcessor(21, 5);
        seeds.set(2, 2, 255);
        seeds.set(18, 2, 255);
        // Seeds at x 2 and x 18 on row 2 have x 10 as their midpoint, the only zero pixel expected
        // on that row.
        ImageProcessor v = Voronoi.getSegmentation(seeds);
        for (int x = 0; x < 21; x++)
            assertEquals("x=" + x, x == 10 ? 0 : 255, v.get(x, 2));
        // Without seeds no line is drawn, and all 105 pixels are 255.
        assertEquals(255 * 21 * 5, sum(Voronoi.getSegmentation(new ByteProcessor(21, 5))));
    }

    @Test
    public void skeletonSpursArePrunedAndTheAxisJoined() {
        ByteProcessor skel = new ByteProcessor(30, 15);
        // A 24 px horizontal axis on row 7, with two 3 px spurs forking up and down from its left
        // end at x 3.
        for (int x = 3; x < 27; x++)
            skel.set(x, 7, 255);
        for (int k = 1; k < 4; k++) { // fork at the left end
            skel.set(3 - k, 7 - k, 255);
            skel.set(3 - k, 7 + k, 255);
        }
        TailFinder tf = new TailFinder(0);
        tf.set(skel);
        assertTrue(tf.isBranched());
        // The skeleton has three free ends, the right end of the axis and the two spur tips, which
        // matches the expected count.
        assertEquals(3, tf.count());
        int active = 0;
        // Only one bone may stay active, and that bone has one node at each of its two ends.
        for (Bone b : Bone.getBones(skel, 5, tf.points))
            if (b.isActive()) {
                active++;
                assertEquals(1, b.getNodeCount(0));
                assertEquals(1, b.getNodeCount(1));
            }
        assertEquals(1, active);
    }

    @Test
    public void signedTurnsAndNearlyStraightVertices() {
        Coordinate a = new Coordinate(0, 0), b = new Coordinate(1, 0), c = new Coordinate(1, 0), d = new Coordinate(1, 1);
        // Segments (0,0)-(1,0) and (1,0)-(1,1) make a left turn of PI/2.
        assertEquals(Math.PI / 2, Coordinate.getSignedAngle(a, b, c, d), 1e-6);
        // the angle at the vertex (1,0): its sign tells the side, a vertex almost in line counts
        // as straight (PI), one going back on itself as 0
        assertEquals(Math.PI / 2, Geometry.getSignedAngle(0, 0, 1, 0, 1, 1), 1e-9);
        assertEquals(-Math.PI / 2, Geometry.getSignedAngle(0, 0, 1, 0, 1, -1), 1e-9);
        // A vertex off the straight line by about 0.001 rad must give exactly PI, since the
        // tolerance is zero.
        assertEquals(Math.PI, Geometry.getSignedAngle(0, 0, 1, 0, 2, 0.001), 0);
        assertEquals(0, Geometry.getSignedAngle(0, 0, 1, 0, 0, 0.001), 0);
    }

    private static int count(ImageProcessor ip) {
        // Counts the pixels that are not 0.
        int n = 0;
        for (int i = 0; i < ip.getPixelCount(); i++)
            if (ip.get(i) != 0)
                n++;
        return n;
    }

    private static long sum(ImageProcessor ip) {
        long s = 0;
        for (int i = 0; i < ip.getPixelCount(); i++)
            s += ip.get(i);
        return s;
    }
}
