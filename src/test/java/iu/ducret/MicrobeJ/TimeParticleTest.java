/*
 * Tests TimeParticle tracks and ListOfTimeParticle lists: frame bookkeeping, split and
 * concatenate, linking cost, division and lineage, point removal, flip, and the per-point motion
 * and MSD values. Two overloaded track helpers build tracks from rows of x, y and frame. The
 * instance helper makes a bare TimeParticle on the shared parameter field. The static helper
 * builds a list from a TRACKING Property, adds track "t" and calls updateTemporalData, so the
 * computed values and result rows exist. The analysis helper builds a TRACKING Property with
 * TIME_ANALYSIS and any named options switched on.
 */
package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Timing, splitting, linking cost and lineage rules of the trajectories (group G).
 */
public class TimeParticleTest {

    /**
     * Shared by every particle and track made through the instance helpers.
     */
    private final Parameter parameter = new Parameter();

    private Particle particle(double x, double y, int position) {
        return new Particle("p", x, y, position, new ImCalibration(), parameter);
    }

    private TimeParticle track(String name, double[][] xyt) {
        // The first row gives both the first particle and the start frame. Later rows are placed
        // at their own frame, so frames may be skipped.
        TimeParticle tp = new TimeParticle(name, particle(xyt[0][0], xyt[0][1], (int) xyt[0][2]), parameter, (int) xyt[0][2]);
        for (int i = 1; i < xyt.length; i++) {
            tp.set((int) xyt[i][2], particle(xyt[i][0], xyt[i][1], (int) xyt[i][2]));
        }
        return tp;
    }

    /** A list with one track "t" at the given x, y and frames, tracked with those settings. */
    private static ListOfTimeParticle track(Property tracking, double[][] xyt) {
        Property settings = new Property();
        settings.set("TRACKING", tracking);
        // The settings reach the list through a ListOfMaxima, and the list's own Parameter is then
        // given to every particle.
        ListOfTimeParticle list = new ListOfTimeParticle(new ListOfMaxima(settings));
        Parameter p = list.getParameters();
        TimeParticle tp = list.add("t", new Particle("p", xyt[0][0], xyt[0][1], (int) xyt[0][2], new ImCalibration(), p), (int) xyt[0][2]);
        for (int i = 1; i < xyt.length; i++) {
            tp.set((int) xyt[i][2], new Particle("p", xyt[i][0], xyt[i][1], (int) xyt[i][2], new ImCalibration(), p));
        }
        // Called once all points are placed; it computes the track values and result rows that the
        // tests read.
        list.updateTemporalData();
        return list;
    }

    /** Tracking settings with the analysis and the given options on. */
    private static Property analysis(String... options) {
        Property tracking = new Property();
        tracking.set("TIME_ANALYSIS", true);
        for (String option : options) {
            tracking.set(option, true);
        }
        return tracking;
    }

    @Test
    public void framesGapsAndSplit() {
        // Points lie only at frames 2 and 5. lifeSpan is end minus start, 3, and toArray has one
        // slot per frame from 2 to 5 (four slots), with null at the empty frames 3 and 4.
        TimeParticle tp = track("t", new double[][]{{0, 0, 2}, {1, 1, 5}});
        assertEquals(2, tp.start);
        assertEquals(5, tp.end);
        assertEquals(3, tp.lifeSpan);
        Particle[] array = tp.toArray();
        assertEquals(4, array.length);
        assertNull(array[1]);
        // Cutting at 3 ends the first piece at its last point before the cut, frame 2, and starts
        // the second at the next point, frame 5. A cut at 9, past the end, gives one piece.
        TimeParticle[] pieces = tp.split(3);
        assertEquals(2, pieces.length);
        assertEquals(2, pieces[0].end);
        assertEquals(5, pieces[1].start);
        assertEquals(1, tp.split(9).length);
        tp.removeParticle(2);
        tp.removeParticle(5);
        // Once every point is removed, lifeSpan drops to -1 and split returns no pieces.
        assertEquals(-1, tp.lifeSpan);
        assertEquals(0, tp.split(3).length);
    }

    @Test
    public void concatenateOnlyAfterTheEnd() {
        TimeParticle tp = track("t", new double[][]{{0, 0, 0}, {0, 0, 1}});
        // u starts at frame 1, where t still has a point, so the join is refused.
        assertFalse(tp.concatenate(track("u", new double[][]{{0, 0, 1}, {0, 0, 2}})));
        TimeParticle next = track("v", new double[][]{{0, 0, 3}});
        TimeParticle child = track("c", new double[][]{{0, 0, 4}});
        next.addChild(child);
        // v starts at 3, after t's end at 1, so it joins: t now ends at 3, and v's child now hangs
        // from t.
        assertTrue(tp.concatenate(next));
        assertEquals(3, tp.end);
        assertSame(tp, child.lineageParent);
    }

    @Test
    public void linkingCostPredictsAndLimits() {
        // Default settings; the distance limit is lowered further down.
        TrackingParameters p = new TrackingParameters(new Property(), new ImCalibration());
        TimeParticle tp = track("t", new double[][]{{0, 0, 0}, {2, 0, 1}});
        // a moving track is expected 2 pixels further at the next frame
        assertEquals(0, tp.getCoefficientCorrelation(track("a", new double[][]{{4, 0, 2}}), 2, false, p), 1e-9);
        assertEquals(4, tp.getCoefficientCorrelation(track("a", new double[][]{{4, 0, 2}}), 2, true, p), 1e-9);
        // an immobile one where it was last seen
        assertEquals(2, tp.getCoefficientCorrelation(track("a", new double[][]{{4, 0, 2}}), 3, false, p), 1e-9);
        // With the limit at 1, the candidate 2 away is rejected as NaN. b is also rejected,
        // although it sits exactly where t was last seen, because its frame 1 is t's own last
        // frame.
        p.setDistanceMax(1);
        assertTrue(Double.isNaN(tp.getCoefficientCorrelation(track("a", new double[][]{{4, 0, 2}}), 3, false, p)));
        assertTrue(Double.isNaN(tp.getCoefficientCorrelation(track("b", new double[][]{{2, 0, 1}}), 3, false, p)));
    }

    @Test
    public void divisionFindsTheMotherEndingTheFrameBefore() {
        Property tracking = new Property();
        // Only tracks starting within 6 of the mother's last point can become daughters.
        tracking.set("LINEAGE_DIST_MAX", 6.0);
        Property settings = new Property();
        settings.set("TRACKING", tracking);
        ListOfTimeParticle list = new ListOfTimeParticle(new ListOfMaxima(settings));
        Parameter p = list.getParameters();
        TimeParticle mother = new TimeParticle("m", new Particle("p", 10, 10, 0, new ImCalibration(), p), p, 0);
        mother.set(1, new Particle("p", 11, 10, 1, new ImCalibration(), p));
        // d1 and d2 start at frame 2, the frame after the mother's last one, each 2 away from her
        // end point (11,10). f at (40,40) is far beyond 6.
        TimeParticle d1 = new TimeParticle("d1", new Particle("p", 11, 8, 2, new ImCalibration(), p), p, 2);
        TimeParticle d2 = new TimeParticle("d2", new Particle("p", 11, 12, 2, new ImCalibration(), p), p, 2);
        TimeParticle far = new TimeParticle("f", new Particle("p", 40, 40, 2, new ImCalibration(), p), p, 2);
        list.add(new TimeParticle[]{mother, d1, d2, far});
        list.setLineage();
        assertEquals(2, mother.lineageChilds.size());
        assertSame(mother, d2.lineageParent);
        assertNull(far.lineageParent);
        assertEquals(2, list.getResult().getListItem().size());
    }

    @Test
    public void lineageNamesGenerationsAndDoublingTime() {
        TimeParticle root = track("r", new double[][]{{0, 0, 0}});
        TimeParticle a = track("a", new double[][]{{0, 0, 1}, {0, 0, 3}});
        TimeParticle b = track("b", new double[][]{{0, 0, 1}});
        TimeParticle c = track("c", new double[][]{{0, 0, 4}});
        root.addChild(a);
        root.addChild(b);
        a.addChild(c);
        // The tree is r with children a and b, and c below a.
        Lineage lineage = new Lineage("L", root);
        // two cells divide, but only "a" was born and divided within the movie: 2 frames
        assertEquals(2, lineage.get("DIVISION"));
        // a spans frames 1 to 3, so its 3-1 = 2 frames give the doubling time.
        assertEquals(2, Property.toDouble(lineage.get("DOUBLING_TIME")), 1e-9);
        // b is r's second child, so childIndex counts from 1. c is two generations below r, and
        // its name joins r, a and c.
        assertEquals(2, b.childIndex);
        assertEquals(2, c.lineageIndex);
        assertEquals("r-a-c", c.lineageName);
        // All four tracks are listed, with b at index 3 after a and c, so a branch is walked to
        // its end before the next sibling.
        assertEquals(4, root.getLineage().size());
        assertSame(b, root.getLineage().get(3));
    }

    @Test
    public void removingAPointRecomputesTheTrack() {
        // Three points 3 apart along x give a path length of 6.
        ListOfTimeParticle list = track(new Property(), new double[][]{{0, 0, 0}, {3, 0, 1}, {6, 0, 2}});
        TimeParticle tp = list.get(0);
        assertEquals(6, Property.toDouble(tp.get("DISTANCE")), 1e-9);
        // Removing the frame 2 point leaves two points and a path of 3.
        list.removeParticle(new TimeParticle[]{tp}, 2);
        assertEquals(2, tp.get("COUNT"));
        assertEquals(3, Property.toDouble(tp.get("DISTANCE")), 1e-9);
        // the rebuilt rows carry their trajectory, as the analysis leaves them
        assertEquals("t", list.getResult().getSubResult("t").getListItem().get(1).get("trajectory"));
        // a point removed from the middle: the path runs on through the filled-in gap
        ListOfTimeParticle gap = track(new Property(), new double[][]{{0, 0, 0}, {-3, 0, 1}, {-6, 0, 2}});
        gap.removeParticle(new TimeParticle[]{gap.get(0)}, 1);
        assertEquals(6, Property.toDouble(gap.get(0).get("DISTANCE")), 1e-9);
        // so do the rows of the pieces of a split
        gap.split(gap.get(0), 0);
        // The second piece of the split is named t', and its rows carry that name.
        assertEquals("t'", gap.getResult().getSubResult("t'").getListItem().get(0).get("trajectory"));
    }

    @Test
    public void flipSwapsTheTailsWhenOneTrackEndsAtTheCut() {
        ListOfTimeParticle list = track(new Property(), new double[][]{{0, 0, 0}, {1, 0, 1}, {2, 0, 2}});
        Parameter p = list.getParameters();
        // u runs frames 1 to 3 at y=5, beside t at y=0 over frames 0 to 2.
        TimeParticle u = list.add("u", new Particle("p", 0, 5, 1, new ImCalibration(), p), 1);
        u.set(2, new Particle("p", 1, 5, 2, new ImCalibration(), p));
        u.set(3, new Particle("p", 2, 5, 3, new ImCalibration(), p));
        list.updateTemporalData();
        // t has no tail after frame 2: it takes u's, and u keeps its head
        TimeParticle[] rows = list.flip(list.get(0), u, 3);
        // The flip leaves two tracks, not three: t now ends at 3 with u's tail, and u ends at 2.
        assertEquals(2, rows.length);
        assertEquals(2, list.size());
        assertEquals(3, rows[0].end);
        assertEquals(2, rows[1].end);
    }

    @Test
    public void timePointRowsHoldTheMotionValues() {
        // The track moves 2 pixels a frame in a straight line.
        ListOfTimeParticle list = track(analysis("MOTION_DESCRIPTORS"), new double[][]{{0, 0, 0}, {2, 0, 1}, {4, 0, 2}});
        Data row = list.getResult().getSubResult("t").getListItem().get(1);
        // At the middle point the velocity is 2, and the acceleration is 0 because the speed does
        // not change.
        assertEquals(2, Property.toDouble(row.get("velocity")), 1e-6);
        assertEquals(0, Property.toDouble(row.get("acceleration")), 1e-6);
        // in line: no curvature; at an end, with no neighbour on one side: none at all
        assertEquals(0, Property.toDouble(row.get("curvature")), 1e-6);
        assertNull(list.getResult().getSubResult("t").getListItem().get(0).get("curvature"));
    }

    @Test
    public void msdOfAStraightConstantSpeedTrackGrowsWithTheLagSquaredAndIsMoving() {
        Property tracking = analysis("TYPE_DISPLACEMENT_MSD", "TYPE_DISPLACEMENT_MSD_RESULT");
        // The step is 2 per frame, so lag n covers 2n and MSD_n = (2n)^2: 4, 16, 36.
        ListOfTimeParticle list = track(tracking, new double[][]{{0, 0, 0}, {2, 0, 1}, {4, 0, 2}, {6, 0, 3}});
        TimeParticle tp = list.get(0);
        assertEquals(4, Property.toDouble(tp.get("MSD_1")), 1e-9);
        assertEquals(16, Property.toDouble(tp.get("MSD_2")), 1e-9);
        assertEquals(36, Property.toDouble(tp.get("MSD_3")), 1e-9);
        assertEquals(1, tp.aTimePoint[2].typeDisplacementMSD);
        // setAssociation copies the point's MSD type into its property as displacement_type_MSD.
        tp.setAssociation();
        assertEquals(1, tp.aTimePoint[2].getProperty().get("displacement_type_MSD"));
        // the shortened track has lags 1 and 2 only
        list.removeParticle(new TimeParticle[]{tp}, 3);
        assertEquals(16, Property.toDouble(tp.get("MSD_2")), 1e-9);
        assertNull(tp.get("MSD_3"));
    }

    @Test
    public void msdOfATrackGoingBackAndForthIsConfined() {
        // The path goes 0, 3, 0, 3, 0, so displacement does not grow with the lag: the MSD is 9 at
        // odd lags and 0 at even lags.
        TimeParticle tp = track(analysis("TYPE_DISPLACEMENT_MSD"), new double[][]{{0, 0, 0}, {3, 0, 1}, {0, 0, 2}, {3, 0, 3}, {0, 0, 4}}).get(0);
        // diffusing confined, as the displacement types number it
        assertEquals(4, tp.aTimePoint[1].typeDisplacementMSD);
    }
}
