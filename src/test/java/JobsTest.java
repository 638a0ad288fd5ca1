/*
 * Integration tests that draw a two-frame synthetic movie, store detection settings as an XML
 * file, run MicrobeJ_r on it, and inspect the overlay, tables, charts and data windows it opens.
 * run builds the image, completes the shared bacteria property with the maxima settings, and picks
 * the display mode. closeWindows runs after each test, and inside a test between two runs, so a
 * lookup by title finds only the latest run's windows. frame and find then locate result windows
 * and their components by title and class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.measure.ResultsTable;
import ij.process.ByteProcessor;
import ij.text.TextWindow;

import iu.ducret.MicrobeJ.EditListPanel;
import iu.ducret.MicrobeJ.Experiment;
import iu.ducret.MicrobeJ.Property;
import iu.ducret.MicrobeJ.ResultBacteriaPanel;
import iu.ducret.MicrobeJ.ResultGraphPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.TreeSet;

import javax.swing.JFrame;
import javax.swing.JTable;

import org.junit.After;
import org.junit.Test;

/**
 * The "MicrobeJ Run" job (MicrobeJ_r) on the current image: a movie of two frames showing three
 * rods with a bright spot in each, with settings as the main window stores them, and the result
 * windows of its display modes.
 */
public class JobsTest {

    /**
     * Reused by every call of run. The tests read its overlay afterwards, and the calibration test
     * sets its pixel size before running.
     */
    private final ImagePlus image = new ImagePlus();
    /**
     * Lives across calls of run, so keys a test adds (such as the calibration settings) also apply
     * to its later runs.
     */
    private final Property bacteria = new Property();

    @After
    public void closeWindows() {
        // Removing each window from WindowManager as well as disposing it keeps
        // WindowManager.getWindow from returning a window of an earlier run.
        for (Window w : Window.getWindows()) {
            WindowManager.removeWindow(w);
            w.dispose();
        }
    }

    private void run(int mode) throws Exception {
        ByteProcessor ip = new ByteProcessor(200, 120);
        for (int i = 0; i < 3; i++) {
            ip.setColor(120);
            // Rod i is a 40 x 12 rounded rectangle of grey 120 at (20+60i, 30+20i), and its 4 px
            // spot of 250 sits at (30+60i, 34+20i), inside the rod near its left end. For example,
            // rod 0 covers x 20..60 and y 30..42.
            ip.fill(new Roi(20 + 60 * i, 30 + 20 * i, 40, 12, 12));
            ip.setColor(250);
            ip.fillOval(30 + 60 * i, 34 + 20 * i, 4, 4);
        }
        ImageStack movie = new ImageStack(200, 120);
        movie.addSlice(ip);
        // The same slice twice, so each rod is found once per frame: six bacteria in all, b1 to
        // b6.
        movie.addSlice(ip);
        image.setStack("cells", movie);
        // One channel, one slice, two frames, so the two slices are read as time points.
        image.setDimensions(1, 1, 2);
        image.show();
        WindowManager.setTempCurrentImage(image);
        bacteria.set("SHAPE", true);
        Property maxima = new Property();
        maxima.set("TOLERANCE", 50);
        maxima.set("ASSOCIATION", true);
        maxima.set("INSIDE_ASSOCIATION", true);
        Property settings = new Property();
        settings.set("DETECTION_SUBPARTICLE", true);
        settings.set("bacteria", bacteria);
        settings.set("maxima", new Property[]{maxima});
        settings.set("RUN_MODE", mode);
        // The job reads its settings from a file path, so they are stored as XML first; the file
        // is removed when the JVM exits.
        File f = File.createTempFile("settings", ".xml");
        f.deleteOnExit();
        settings.store(f.getPath());
        new MicrobeJ_r().run(f.getPath());
    }

    @Test
    public void runDetectsTheBacteriaAndTheirSpotsIntoTables() throws Exception {
        run(Experiment.SHOW_TABLE);
        Overlay overlay = image.getOverlay();
        for (int i = 0; i < 3; i++) {
            // The centre of rod i is (40+60i, 36+20i): its left edge plus half of 40, and its top
            // plus half of 12.
            assertTrue(overlay.get("b" + (i + 1)).contains(40 + 60 * i, 36 + 20 * i));
        }
        // each outline is drawn on its own frame only
        assertEquals(2, overlay.get("b4").getPosition());
        ResultsTable cells = ((TextWindow) WindowManager.getWindow("Bacteria_0")).getResultsTable();
        assertEquals(6, cells.size());
        // The rods are 40 px long, so the first bacterium's length must be 40 within 1 when no
        // scale is set.
        assertEquals(40, cells.getValue("SHAPE.length", 0), 1);
        ResultsTable spots = ((TextWindow) WindowManager.getWindow("Maxima_1")).getResultsTable();
        TreeSet<String> parents = new TreeSet<String>();
        for (int i = 0; i < spots.size(); i++) {
            parents.add(spots.getStringValue("PARENT", i));
        }
        // The distinct parents of all the spots must be exactly the six bacteria, so spots of both
        // frames were associated.
        assertEquals("[b1, b2, b3, b4, b5, b6]", parents.toString());
    }

    @Test
    public void runMeasuresInTheStoredScaleElseInTheCalibrationOfTheImage() throws Exception {
        // With 0.1 micron per pixel the 40 px rod measures 4.0. The stored 0.2 later gives 8.0,
        // showing that the stored scale takes precedence over the image's own calibration.
        image.getCalibration().pixelWidth = image.getCalibration().pixelHeight = 0.1;
        image.getCalibration().setUnit("micron");
        run(Experiment.SHOW_TABLE);
        assertEquals(4.0, ((TextWindow) WindowManager.getWindow("Bacteria_0")).getResultsTable().getValue("SHAPE.length", 0), 0.1);
        // the Scale box on, stored as the Images tab stores it
        closeWindows();
        bacteria.set("CALIBRATION_ACTIVE", true);
        bacteria.set("CALIBRATION_PIXELSIZE", "0.2");
        bacteria.set("CALIBRATION_UNIT", "um");
        run(Experiment.SHOW_TABLE);
        assertEquals(8.0, ((TextWindow) WindowManager.getWindow("Bacteria_0")).getResultsTable().getValue("SHAPE.length", 0), 0.1);
    }

    @Test
    public void chartAndDataModesOpenTheirWindows() throws Exception {
        run(Experiment.SHOW_CHART);
        assertNotNull(find(frame("Bacteria_0"), ResultGraphPanel.class));
        // the spots are charted in the frame of their cell
        ResultGraphPanel spots = (ResultGraphPanel) find(frame("Maxima_1"), ResultBacteriaPanel.class);
        assertEquals("PARENT.location.cylindrical", spots.getParameters().getS("X_AXIS"));
        closeWindows();
        run(Experiment.SHOW_DATA);
        EditListPanel data = (EditListPanel) find(frame("Bacteria_0"), EditListPanel.class);
        // One row per bacterium over both frames.
        assertEquals(6, ((JTable) find(data, JTable.class)).getRowCount());
        // the tables draw on the image: an outline and an axis per bacterium, two marks per spot
        assertEquals(24, image.getOverlay().size());
    }

    static JFrame frame(String title) {
        for (Window w : Window.getWindows()) {
            // Only visible frames count, so a disposed frame still listed by Window.getWindows is
            // not taken.
            if (w instanceof JFrame && w.isVisible() && title.equals(((JFrame) w).getTitle())) {
                return (JFrame) w;
            }
        }
        return null;
    }

    static Component find(Container c, Class<?> kind) {
        for (Component child : c.getComponents()) {
            // Depth-first in component order: a matching child is returned without searching
            // inside it, otherwise its own children are searched before its siblings.
            Component found = kind.isInstance(child) ? child : child instanceof Container ? find((Container) child, kind) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
