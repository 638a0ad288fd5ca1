package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Roi;
import ij.process.ByteProcessor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The windows that the Plugins>MicrobeJ menu opens: the main window, whose Run button analyzes the
 * image chosen in its Images tab, and TrackJ.
 */
public class WindowsTest {

    @After
    public void closeWindows() {
        for (Window w : Window.getWindows()) {
            WindowManager.removeWindow(w);
            w.dispose();
        }
    }

    @Test
    public void mainWindowRunsOnTheChosenImage() throws Exception {
        ByteProcessor ip = new ByteProcessor(200, 120);
        ip.setColor(120);
        for (int i = 0; i < 3; i++) {
            ip.fill(new Roi(20 + 60 * i, 30 + 20 * i, 40, 12, 12));
        }
        ImagePlus image = new ImagePlus("rods", ip);
        image.show();
        final MicrobeJ frame = new MicrobeJ();
        frame.run("");
        assertEquals("Bacteria", ((JTabbedPane) find(frame, JTabbedPane.class, null)).getTitleAt(2));
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                ((ImagePanel) find(frame, ImagePanel.class, null)).selectImage("rods");
                ((AbstractButton) find(frame, AbstractButton.class, "Run")).doClick();
            }
        });
        // an outline and an axis per rod
        assertEquals(6, image.getOverlay().size());
    }

    @Test
    public void trackJOpensWithItsPanels() {
        new MicrobeJ().run("TrackJ");
        TrackJ trackJ = null;
        for (Window w : Window.getWindows()) {
            trackJ = w instanceof TrackJ && w.isVisible() ? (TrackJ) w : trackJ;
        }
        assertNotNull(find(trackJ, EditListOfTimeParticlePanel.class, null));
        assertEquals("Tracking", ((JTabbedPane) find(trackJ, JTabbedPane.class, null)).getTitleAt(3));
    }

    /** The first component of that kind (with that text, for a button) in the container. */
    private static Component find(Container c, Class<?> kind, String text) {
        for (Component child : c.getComponents()) {
            boolean match = kind.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()));
            Component found = match ? child : child instanceof Container ? find((Container) child, kind, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
