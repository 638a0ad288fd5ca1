/*
 * Checks Experiment storage and its particle lists, a full detect-and-track run on a small stack,
 * the association of spots with cells, maxima detection on dark and light backgrounds, and the
 * listener calls of NotifyingThread. Each run draws its image in memory, wraps it in an ImPlus set
 * on a Property of settings, calls Experiment.run and then reads the lists by index. associations
 * repeats one such run with the outside association switches changed, and it returns a sorted
 * string so that each result can be compared as text.
 */
package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.PointRoi;
import ij.gui.Roi;
import ij.process.ByteProcessor;

import java.awt.Color;
import java.awt.Polygon;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

/**
 * Experiment storage and lists, the maxima tolerance preview, and the background threads (group G).
 */
public class ExperimentTest {

    @Test
    public void listsStayAtTheirIndexAndSurviveStoreLoad() throws Exception {
        Experiment e = new Experiment("e", new Property());
        // Putting a list at index 2 of a new experiment makes the array three long, with the
        // unused slots null.
        e.getListParticle().put(2, new ListOfMaxima());
        ListOfParticle[] lists = e.getListParticle().toArray();
        assertEquals(3, lists.length);
        assertNull(lists[0]);
        e.getParameters().set("PARTICLE_INDEX", 2);
        File f = File.createTempFile("experiment", ".exp");
        f.deleteOnExit();
        // store reports success as true, and load must give back both the parameter and the kind
        // of list at index 2.
        assertTrue(e.store(f.getPath()));
        Experiment loaded = Experiment.load(f.getPath());
        assertNotNull(loaded);
        assertEquals(2, loaded.getParameters().getI("PARTICLE_INDEX", -1));
        assertTrue(loaded.getListParticle().get(2) instanceof ListOfMaxima);
    }

    @Test
    public void runDetectsAndTracksMovingSpotsAcrossAGap() {
        ImageStack stack = new ImageStack(60, 60);
        for (int t = 0; t < 4; t++) {
            ByteProcessor ip = new ByteProcessor(60, 60);
            ip.setColor(200);
            // The first spot moves 5 px right per frame and the second 3 px up, so over frames 0
            // to 3 they travel 15 and 9 px.
            ip.fillOval(10 + 5 * t, 20, 5, 5);
            if (t != 2) { // the second spot is missed at frame 2
                ip.fillOval(40, 40 - 3 * t, 5, 5);
            }
            stack.addSlice(ip);
        }
        Property maxima = new Property();
        maxima.set("TOLERANCE", 50);
        Property tracking = new Property();
        tracking.set("ACTIVE", true);
        tracking.set("TIME_ANALYSIS", true);
        tracking.set("MOTION_DESCRIPTORS", true);
        tracking.set("TIME_OPTIONS", true);
        tracking.set("TIME_MODIFICATION", true);
        tracking.set("TIME_CORRECTION", true);
        maxima.set("TRACKING", tracking);
        Property settings = new Property();
        settings.set("particle_0", maxima);
        settings.setImage(new ImPlus(new ImagePlus("spots", stack)));
        Experiment e = new Experiment("e", settings);
        e.run();
        ListOfParticle spots = e.getListParticle().get(0);
        // 7 found, and one put in the gap that joins both pieces of the second track
        assertEquals(8, spots.size());
        // Both tracks must run from frame 0 to 3, so the second one is expected to bridge its
        // missing frame 2.
        TimeParticle[] tracks = spots.getTimeParticles(false).toArray();
        assertEquals(2, tracks.length);
        double[] distance = new double[2];
        for (int i = 0; i < 2; i++) {
            assertEquals(0, tracks[i].start);
            assertEquals(3, tracks[i].end);
            distance[i] = ((Number) tracks[i].get("DISTANCE")).doubleValue();
        }
        // The distances are sorted because the test does not fix the order of the tracks: 9 = 3 *
        // 3 for the second spot, 15 = 5 * 3 for the first.
        Arrays.sort(distance);
        assertEquals(9, distance[0], 1e-6);
        assertEquals(15, distance[1], 1e-6);
    }

    /** "x,y=n": the corner of each spot and the number of cells it joins. */
    private static String associations(boolean exclusive, boolean filter) {
        ByteProcessor ip = new ByteProcessor(120, 60);
        ip.setColor(120);
        // Two rounded 40 by 12 cells of value 120 at y 20 and y 40, each with a bright 4 px spot
        // inside at x 30.
        ip.fill(new Roi(20, 20, 40, 12, 12));
        ip.fill(new Roi(20, 40, 40, 12, 12));
        ip.setColor(250);
        ip.fillOval(30, 24, 4, 4);
        ip.fillOval(30, 44, 4, 4);
        ip.setColor(40); // faint spots outside: above the first cell, between both, far away
        ip.fill(new Roi(40, 13, 3, 3));
        ip.fill(new Roi(50, 35, 2, 2));
        ip.fill(new Roi(100, 26, 3, 3));
        Property maxima = new Property();
        maxima.set("TOLERANCE", 30);
        maxima.set("ASSOCIATION", true);
        maxima.set("INSIDE_ASSOCIATION", true);
        maxima.set("OUTSIDE_ASSOCIATION", true);
        // The reach is 8 px: the spot between the cells is within it of both, the one above is
        // within it of the first cell only, and the one at x 100, 40 px past the cells' right end
        // at x 60, is within it of neither.
        maxima.set("OUTSIDE_DISTMAX", 8.0);
        maxima.set("OUTSIDE_EXCLUSIVE", exclusive);
        maxima.set("FILTER_ASSOCIATION", filter);
        maxima.set("NB_MAX_ASSOCIATION", 1);
        Property settings = new Property();
        settings.set("DETECTION_SUBPARTICLE", true);
        settings.set("bacteria", new Property());
        settings.set("maxima", new Property[]{maxima});
        settings.setImage(new ImPlus(new ImagePlus("cells", ip)));
        Experiment e = new Experiment("e", settings);
        e.run();
        TreeSet<String> spots = new TreeSet<String>();
        // Index 0 holds the cells and index 1 the spots.
        for (Particle p : e.getListParticle().get(1).toArray()) {
            // Each key joins a spot's bounds corner and its association count, so the TreeSet
            // orders the keys as strings.
            spots.add(p.getRoi().getBounds().x + "," + p.getRoi().getBounds().y + "=" + p.getAssociationCount());
        }
        return spots.toString();
    }

    @Test
    public void spotsOutsideJoinTheCellsInReachExclusivelyOrUpToTheCount() {
        // Without exclusivity the spot between the cells joins both of them, exclusivity cuts it
        // to one, and the far spot stays at 0 either way.
        assertEquals("[30,24=1, 30,44=1, 39,12=1, 49,34=2, 99,25=0]", associations(false, false));
        assertEquals("[30,24=1, 30,44=1, 39,12=1, 49,34=1, 99,25=0]", associations(true, false));
        // one spot a cell: the one inside, the nearest
        assertEquals("[30,24=1, 30,44=1, 39,12=0, 49,34=0, 99,25=0]", associations(false, true));
    }

    @Test
    public void maximaAreFoundOnEitherBackgroundAndInARegion() {
        ByteProcessor ip = new ByteProcessor(40, 40);
        ip.set(10, 10, 200);
        ip.set(30, 25, 200);
        // Two single pixels of 200 on a 0 image stand out by more than the tolerance of 50; the
        // fourth argument changes from 0 here to 1 once the image is inverted.
        PointRoi points = Experiment.getMaximaRoi(ip, 50, Color.red, 0, false);
        assertEquals(2, points.getNCoordinates());
        // a detection limited to a region finds the maxima in it, in image coordinates
        ip.setRoi(20, 20, 20, 20);
        Polygon inRegion = ListOfMaxima.getMaxima(ip, 50, false);
        assertEquals(1, inRegion.npoints);
        // The region starts at (20,20), yet the point comes back as (30,25) rather than (10,5).
        assertEquals(30, inRegion.xpoints[0]);
        assertEquals(25, inRegion.ypoints[0]);
        ip.resetRoi();
        // dark spots on a light background
        ip.invert();
        assertEquals(2, Experiment.getMaximaRoi(ip, 50, Color.red, 1, false).getNCoordinates());
        // Inverting a byte image turns 200 into 55 (255 - 200), and detection leaves the pixels as
        // they were.
        assertEquals(55, ip.get(10, 10));
    }

    @Test
    public void notifyingThreadTellsItsListener() throws Exception {
        final ArrayList<String> events = new ArrayList<String>();
        NotifyingThread t = new NotifyingThread(new Runnable() {
            @Override
            public void run() {
                // The task interrupts its own thread, so the listener gets threadInterrupted and
                // then threadCompleted with the flag still set.
                Thread.currentThread().interrupt();
            }
        });
        t.addListener(new ThreadListener() {
            public void threadStarted(Thread thread) {
                events.add("started");
            }

            public void threadInterrupted(Thread thread) {
                events.add("interrupted");
            }

            public void threadCompleted(Thread thread) {
                events.add("completed:" + thread.isInterrupted());
            }
        });
        t.start();
        // join waits until every listener call has run and makes the events added on the other
        // thread visible here.
        t.join();
        assertEquals("[started, interrupted, completed:true]", events.toString());
    }
}
