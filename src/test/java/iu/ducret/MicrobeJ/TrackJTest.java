package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Roi;
import ij.process.ByteProcessor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The TrackJ window on a movie of a slow rod (1 pixel a frame) and a fast one (4 pixels a frame):
 * its tracking settings, settings files and track files.
 */
public class TrackJTest {

    private TrackJ trackJ;

    /**
     * each window leaves the ImageJ window list as well, so the next test does not find this one's
     * image
     */
    @After
    public void closeWindows() {
        for (Window w : Window.getWindows()) {
            WindowManager.removeWindow(w);
            w.dispose();
        }
    }

    /** TrackJ on the movie, chosen in its Images tab. */
    private void open() throws Exception {
        ImageStack stack = new ImageStack(160, 80);
        for (int t = 0; t < 5; t++) {
            ByteProcessor ip = new ByteProcessor(160, 80);
            ip.setColor(120);
            // rounded 30x10 rods: the slow one moves 1 pixel a frame, the fast one 4
            ip.fill(new Roi(20 + t, 15, 30, 10, 10));
            ip.fill(new Roi(40 + 4 * t, 50, 30, 10, 10));
            stack.addSlice(ip);
        }
        ImagePlus image = new ImagePlus("rods", stack);
        // the 5 slices are frames, so the stack is tracked over time
        image.setDimensions(1, 1, 5);
        image.show();
        trackJ = new TrackJ();
        trackJ.setVisible(true);
        // the image is chosen on the Swing thread, and the test waits for it
        SwingUtilities.invokeAndWait(() -> ((ImagePanel) find(trackJ, ImagePanel.class::isInstance)).selectImage("rods"));
    }

    private static void click(Container c, String text) throws Exception {
        AbstractButton button = (AbstractButton) find(c, b -> b instanceof AbstractButton && text.equals(((AbstractButton) b).getText()));
        SwingUtilities.invokeAndWait(() -> button.doClick());
    }

    @Test
    public void trackingDistanceIsSetFromTheDetectionSettings() throws Exception {
        open();
        Container detection = (Container) find(trackJ, EditListOfParticlePanel.class::isInstance);
        AbstractButton tracking = (AbstractButton) find(detection, c -> "tracking".equals(c.getName()));
        assertTrue(tracking.isEnabled());
        // TrackJ always tracks: a plain click opens its settings switched on
        SwingUtilities.invokeAndWait(() -> tracking.doClick());
        Window window = null;
        for (Window w : Window.getWindows()) {
            // the last matching frame found is kept
            window = w instanceof JFrame && "Tracking Parameters".equals(((JFrame) w).getTitle()) ? w : window;
        }
        Component label = find(window, c -> c instanceof JLabel && "Distance:".equals(((JLabel) c).getText()));
        Container row = label.getParent();
        // the distance field is the component just after its label in the row
        JTextField distance = (JTextField) row.getComponent(Arrays.asList(row.getComponents()).indexOf(label) + 1);
        assertTrue(distance.isEnabled());
        // the range 0-3.5 takes in the slow rod's 1 pixel steps but not the fast rod's 4
        distance.setText("0-3.5");
        click(detection, "Apply");
        // re-tracking, as the Tracking tab asks for after a detection
        trackJ.particles.getTimeParticles(true).reset();
        // the fast rod is not followed: one track for the slow rod, one per frame for the fast
        assertEquals(6, trackJ.particles.getTimeParticles(true).size());
    }

    @Test
    public void anOpenedSettingsFileIsTheOneApplied() throws Exception {
        open();
        Property settings = trackJ.getParameters();
        // the detection settings live in the particle_1 entry
        settings.getP("particle_1").set("MIN_AREA", 160);
        File f = File.createTempFile("trackj", ".xml");
        f.deleteOnExit();
        settings.store(f.getPath());
        // what Open does with the chosen file
        trackJ.setParameters(trackJ.getParameters(f.getPath()));
        click((Container) find(trackJ, EditListOfParticlePanel.class::isInstance), "Apply");
        assertEquals(160, trackJ.particles.getParameters().getD("MIN_AREA"), 0);
    }

    @Test
    public void aTrackFileOpensIntoExactlyItsTracks() throws Exception {
        open();
        File f = File.createTempFile("tracks", ".txt");
        f.deleteOnExit();
        // tab separated columns: trA on slices 1 to 3, trB on slices 2 and 3
        Files.write(f.toPath(), "T_NAME\tSLICE\tX\tY\ntrA\t1\t30\t20\ntrA\t2\t31\t20\ntrA\t3\t32\t20\ntrB\t2\t60\t55\ntrB\t3\t64\t55\n".getBytes());
        trackJ.load(f.getPath());
        TimeParticle[] tracks = trackJ.particles.getTimeParticles(true).toArray();
        // sorted by name so the checks do not depend on the order of the list
        Arrays.sort(tracks, (a, b) -> a.name.compareTo(b.name));
        assertEquals("[trA, trB]", Arrays.toString(tracks));
        // each point lies on its own frame
        assertEquals(2, tracks[1].get(2).getFrame());
    }

    /** The first component of the container that matches. */
    private static Component find(Container c, Predicate<Component> match) {
        for (Component child : c.getComponents()) {
            // depth first: a matching child is returned before anything inside it is searched;
            // null when nothing matches
            Component found = match.test(child) ? child : child instanceof Container ? find((Container) child, match) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
