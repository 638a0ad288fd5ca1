/*
 * Checks particle handling below the level of a run: combined shape filter limits, background
 * detection, the choice of list class from settings, position ranges in a stack, sorting, merging,
 * cutting along a line, splitting touching rods, masks inside a parent, and counting spots on each
 * side of a cell. filter builds a ShapeFilter from a Property, and square builds a square Particle
 * at a given position with a default calibration, so most tests need no image. cellsOfAPair and
 * the last test run a full Experiment on a drawn image, then read cells from list 0 and spots from
 * list 1.
 */
package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.process.ByteProcessor;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * Shape filter checks, sorting, merging, cutting and detection rules of the particles (group F).
 */
public class ParticleDetectionTest {

    private static ShapeFilter filter(boolean active, double minArea, double maxArea, boolean exclude) {
        Property p = new Property();
        p.set("ACTIVE", active);
        p.set("MIN_AREA", minArea);
        p.set("MAX_AREA", maxArea);
        p.set("EXCLUDE_ON_EDGE", exclude);
        return new ShapeFilter(p);
    }

    private static Particle square(int x, int y, int size, int position) {
        return new Particle("p", new Roi(x, y, size, size), position, new ImCalibration(), new Parameter());
    }

    @Test
    public void shapeFilterChecksCombineOnlyActiveFilters() {
        // The area limits combine over the active filters only, min 10 from the first and max 80
        // from the third, and the inactive 1 to 500 does not widen them.
        ShapeFilter[] filters = {filter(true, 10, 50, true), filter(false, 1, 500, false), filter(true, 20, 80, true)};
        Range area = ShapeFilter.area(filters);
        assertEquals(10, area.min, 0);
        assertEquals(80, area.max, 0);
        // Edge exclusion holds while every active filter asks for it; the inactive filter's false
        // is ignored, but a false in the third filter makes the check false.
        assertTrue(ShapeFilter.excludeOnEdges(filters));
        assertTrue(ShapeFilter.isActive(filters));
        filters[2] = filter(true, 20, 80, false);
        assertFalse(ShapeFilter.excludeOnEdges(filters));
        ShapeFilter[] none = {filter(false, 10, 50, true)};
        assertFalse(ShapeFilter.isActive(none));
        assertFalse(ShapeFilter.excludeOnEdges(none));
        // With no active filter the limits are open: cutOff gives Integer.MAX_VALUE and the area
        // max is Double.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, ShapeFilter.cutOff(none));
        assertEquals(Double.MAX_VALUE, ShapeFilter.area(none).max, 0);
    }

    @Test
    public void backgroundIsTakenDarkOrLightFromTheImage() {
        ByteProcessor ip = new ByteProcessor(80, 60);
        ip.setValue(120);
        // A rounded 40 by 12 cell of 120 on a 0 image, so most pixels are dark.
        ip.fill(new Roi(20, 20, 40, 12, 12));
        assertTrue(ImProcessor.isDarkBackground(ip));
        // dark cells on a light background, as in phase contrast
        ip.invert();
        assertFalse(ImProcessor.isDarkBackground(ip));
        // After the check, the processor's roi still spans the full 80 px width.
        assertEquals(80, ip.getRoi().width);
    }

    @Test
    public void listKindFollowsTheDetectionMode() {
        Property p = new Property();
        p.set("TOLERANCE", 10);
        // TOLERANCE alone gives a maxima list, MODE_DETECTION 2 gives a bacteria list even with
        // TOLERANCE set, and empty settings give a bacteria list.
        assertTrue(ListOfParticle.getListOfParticle(p) instanceof ListOfMaxima);
        p.set("MODE_DETECTION", 2);
        assertTrue(ListOfParticle.getListOfParticle(p) instanceof ListOfBacteria);
        assertTrue(ListOfParticle.getListOfParticle(new Property()) instanceof ListOfBacteria);
    }

    @Test
    public void onlyThePositionsOfTheRangeAreDetected() {
        ImageStack stack = new ImageStack(40, 40);
        for (int t = 0; t < 3; t++) {
            ByteProcessor ip = new ByteProcessor(40, 40);
            ip.setColor(200);
            ip.fillOval(10, 10, 8, 8);
            stack.addSlice(ip);
        }
        Property p = new Property();
        p.set("TOLERANCE", 50);
        p.set("POSITION_RANGE", true);
        // The range 2-3 counts slices from 1, so two of the three are kept, and the first of them
        // reports position 1, counted from 0.
        p.setRange("POSITION_MIN", "POSITION_MAX", "2-3");
        ListOfParticle list = ListOfParticle.getListOfParticle(p);
        list.set(new ImPlus(new ImagePlus("spots", stack)));
        assertEquals(2, list.size());
        assertEquals(1, list.toArray()[0].getPosition());
    }

    @Test
    public void editedSettingsKeepTheImageOfTheList() {
        ListOfParticle list = new ListOfBacteria(new Property());
        ImPlus image = new ImPlus();
        list.getParameters().setImage(image);
        // addParameters must keep the same ImPlus instance that was set before it.
        list.addParameters(new Property());
        assertSame(image, list.getParameters().getImage());
    }

    @Test
    public void sortPutsLowValuesFirstAndNaNLast() {
        Particle a = square(0, 0, 4, 0), b = square(10, 0, 4, 0), c = square(20, 0, 4, 0);
        // NaN sorts after every number, and -1 sorts before 3.
        a.setSortingValue(Double.NaN);
        b.setSortingValue(3);
        c.setSortingValue(-1);
        ArrayList<Particle> list = new ArrayList<Particle>(Arrays.asList(a, b, c));
        ListOfParticle.sort(list);
        assertSame(c, list.get(0));
        assertSame(b, list.get(1));
        assertSame(a, list.get(2));
    }

    @Test
    public void mergeGivesOneParticlePerPosition() {
        // a and b overlap at position 1 and span x 0 to 15, so they merge into one particle 15 px
        // wide; c, alone at position 2, comes back as the same object and after them, even though
        // it was passed first.
        Particle a = square(0, 0, 10, 1), b = square(5, 0, 10, 1), c = square(40, 40, 5, 2);
        Particle[] merged = ListOfParticle.merge(new Particle[]{c, a, b});
        assertEquals(2, merged.length);
        assertEquals(1, merged[0].getPosition());
        assertEquals(15, merged[0].getRoi().getBounds().width);
        assertSame(c, merged[1]);
    }

    @Test
    public void cutAlongALineGivesTwoPieces() {
        Particle p = square(10, 10, 20, 0);
        // A vertical line at x 20 runs through the middle of the square, which spans x 10 to 30,
        // leaving two halves about 10 px wide.
        Roi line = new ij.gui.Line(20, 5, 20, 35);
        ContourRoi[] pieces = FeatureSegmentation.cut(p, new Roi[]{line}, false);
        assertEquals(2, pieces.length);
        for (ContourRoi piece : pieces) {
            assertTrue(piece.getBounds().width < 12);
        }
    }

    /** The bounds of the cells found in two touching rods, the first 2 pixels from the edge. */
    private static String cellsOfAPair(boolean segmentation) {
        ByteProcessor ip = new ByteProcessor(120, 60);
        ip.setColor(120);
        ip.fillOval(2, 30, 40, 14);
        // The ovals cover x 2 to 42 and 40 to 80, so they overlap into one blob 78 px wide.
        ip.fillOval(40, 30, 40, 14);
        Property bacteria = new Property();
        bacteria.set("MODE_DETECTION", 2);
        // Each oval covers about pi * 20 * 7 = 440 px, inside the 300 to 600 limits, while the
        // joined pair covers about twice that.
        bacteria.set("MIN_AREA", 300);
        bacteria.set("MAX_AREA", 600);
        bacteria.set("SEGMENTATION", segmentation);
        Property settings = new Property();
        settings.set("bacteria", bacteria);
        settings.setImage(new ImPlus(new ImagePlus("pair", ip)));
        Experiment e = new Experiment("e", settings);
        e.run();
        ArrayList<String> cells = new ArrayList<String>();
        for (Particle p : e.getListParticle().get(0).toArray()) {
            Rectangle r = p.getRoi().getBounds();
            cells.add(r.x + "+" + r.width);
        }
        return cells.toString();
    }

    @Test
    public void aClusterTwiceTheMinimalAreaIsSplitWhenSegmentationIsOn() {
        // Without segmentation the pair is one cell 78 px wide from x 2; with segmentation it
        // becomes two 39 px cells at x 2 and x 41.
        assertEquals("[2+78]", cellsOfAPair(false));
        assertEquals("[2+39, 41+39]", cellsOfAPair(true));
    }

    @Test
    public void detectionKeepsTheObjectsOfTheMaskInsideTheParent() {
        ByteProcessor mask = new ByteProcessor(60, 60);
        mask.setValue(255);
        mask.fill(new Roi(5, 5, 10, 10));
        mask.fill(new Roi(40, 40, 10, 10));
        ImMask imMask = new ImMask(mask.duplicate(), 0, 0, 1, null);
        imMask.setMask(mask);
        Parameter parameter = new Parameter();
        Particle parent = square(0, 0, 30, 0);
        // Only the mask square at (5,5) lies inside the 30 px parent, while getContourRoi on the
        // mask alone also returns the square at (40,40).
        ArrayList<Particle> found = parent.get(imMask, parameter);
        assertEquals(1, found.size());
        assertSame(parent, found.get(0).getParent());
        assertEquals(2, ListOfParticle.getContourRoi(imMask, parameter, 0).length);
    }

    @Test
    public void spotsOnBothSidesOfACellCountOnePerSide() {
        ByteProcessor ip = new ByteProcessor(80, 40);
        ip.setColor(120);
        // A horizontal rounded cell from y 10 to 24 whose axis lies near y 17; the spots centred
        // near y 13.5 and y 20.5 sit on opposite sides of it.
        ip.fill(new Roi(10, 10, 50, 14, 14));
        ip.setColor(250);
        ip.fillOval(26, 12, 3, 3); // one spot on each side of the axis
        ip.fillOval(42, 19, 3, 3);
        Property maxima = new Property();
        maxima.set("TOLERANCE", 30);
        maxima.set("ASSOCIATION", true);
        maxima.set("INSIDE_ASSOCIATION", true);
        Property settings = new Property();
        settings.set("DETECTION_SUBPARTICLE", true);
        settings.set("bacteria", new Property());
        settings.set("maxima", new Property[]{maxima});
        settings.setImage(new ImPlus(new ImagePlus("cell", ip)));
        Experiment e = new Experiment("e", settings);
        e.run();
        Particle cell = e.getListParticle().get(0).toArray()[0];
        ArrayList<Particle> spots = new ArrayList<Particle>(Arrays.asList(e.getListParticle().get(1).toArray()));
        assertEquals(2, spots.size());
        // The side entry holds one spot at index 0 and one at index 1, one for each side of the
        // axis.
        CountMultiValue sides = (CountMultiValue) cell.getAssociationProperties(spots).get("side");
        assertEquals(1, sides.get(0));
        assertEquals(1, sides.get(1));
    }
}
