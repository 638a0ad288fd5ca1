/*
 * Opens real MicrobeJ and TrackJ windows on in-memory or saved images and drives them through
 * their Swing components. Each test builds an image of rods and starts the frame with run. On the
 * event thread it then sets parameters, picks the image or folder and clicks Run, and finally
 * counts overlay items, table rows or log entries. The find helper walks the component tree depth
 * first to reach panels and buttons by class and text. closeWindows disposes every window after
 * each test, so the next test starts with none.
 */
package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Roi;
import ij.process.ByteProcessor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTable;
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
        // Each window is also removed from ImageJ's WindowManager, so a later test does not pick
        // up a leftover image.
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
            // Three 40x12 rounded rectangles, spaced 60 across and 20 down so that none touch.
            ip.fill(new Roi(20 + 60 * i, 30 + 20 * i, 40, 12, 12));
        }
        ImagePlus image = new ImagePlus("rods", ip);
        image.show();
        final MicrobeJ frame = new MicrobeJ();
        // An empty argument opens the main window; "TrackJ" in the last test opens the tracking
        // window instead.
        frame.run("");
        assertEquals("Bacteria", ((JTabbedPane) find(frame, JTabbedPane.class, null)).getTitleAt(2));
        // invokeAndWait returns only after doClick has run the Run button's listeners, so the
        // overlay is read after them.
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

    /** A 260x120 image of that many rods. */
    private static ImagePlus rods(String title, int n) {
        ByteProcessor ip = new ByteProcessor(260, 120);
        ip.setColor(120);
        for (int i = 0; i < n; i++) {
            // Rods are 50 apart across and alternate between y 30 and 45, so five fit within the
            // 260 width (the last ends at 250).
            ip.fill(new Roi(10 + 50 * i, 30 + 15 * (i % 2), 40, 12, 12));
        }
        return new ImagePlus(title, ip);
    }

    @Test
    public void folderRunAnalyzesEveryMatchingFileAsAPosition() throws Exception {
        final File folder = Files.createTempDirectory("rods").toFile();
        for (int n = 3; n <= 5; n++) {
            // rods3, rods4 and rods5 hold 3, 4 and 5 rods, 12 in all; other.tif holds 2 and has no
            // "rods" in its name.
            IJ.saveAsTiff(rods("rods" + n, n), new File(folder, "rods" + n + ".tif").getPath());
        }
        IJ.saveAsTiff(rods("other", 2), new File(folder, "other.tif").getPath());
        final MicrobeJ frame = new MicrobeJ();
        frame.run("");
        final Property folderMode = new Property();
        // Opening mode 2 with the name filter "rods" set under IMAGE_FILTER_5.
        folderMode.set("IMAGE_OPENING_MODE", 2);
        folderMode.set("IMAGE_FILTER_5", "rods");
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                ((MicrobeJPanel) find(frame, MicrobeJPanel.class, null)).setParameters(folderMode);
                // the folder chosen afterwards, as its "..." button does
                ((ImagePanel) find(frame, ImagePanel.class, null)).setDirectory(folder.getPath());
                ((AbstractButton) find(frame, AbstractButton.class, "Run")).doClick();
            }
        });
        JTable bacteria = null;
        for (Window w : Window.getWindows()) {
            // A window counts as the bacteria list only if it is visible, holds an EditListPanel
            // and has a title ending in _0.
            EditListPanel list = w.isVisible() ? (EditListPanel) find(w, EditListPanel.class, null) : null;
            bacteria = list != null && ((JFrame) w).getTitle().endsWith("_0") ? (JTable) find(list, JTable.class, null) : bacteria;
        }
        assertNotNull(bacteria);
        // 12 rows is 3+4+5, so other.tif was left out.
        assertEquals(12, bacteria.getRowCount());
        TreeSet<Object> positions = new TreeSet<Object>();
        for (int row = 0; row < bacteria.getRowCount(); row++) {
            positions.add(bacteria.getValueAt(row, bacteria.getColumn("POSITION").getModelIndex()));
        }
        // Each file becomes its own position, numbered 1 to 3.
        assertEquals("[1, 2, 3]", positions.toString());
    }

    @Test
    public void runAppliesTheActiveTemplate() throws Exception {
        ImagePlus image = rods("rods", 3);
        // The short rod is 16x12, under 300 pixels even before its rounded corners, while each
        // 40x12 rod is over 300.
        image.getProcessor().fill(new Roi(180, 80, 16, 12, 12)); // a short one
        image.show();
        Property small = new Property();
        small.set("MIN_AREA", 300);
        Property settings = new Property();
        // The MIN_AREA override is stored under the "bacteria" key of the template.
        settings.set("bacteria", small);
        File template = File.createTempFile("template", ".xml");
        template.deleteOnExit();
        settings.store(template.getPath());
        // the Templates tab ticked, with that template added and selected
        final Property templates = new Property();
        templates.set("TEMPLATE", true);
        templates.set("TEMPLATE_PATHS", new String[]{template.getPath()});
        templates.set("TEMPLATE_INDEX", 0);
        final MicrobeJ frame = new MicrobeJ();
        frame.run("");
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                ((MicrobeJPanel) find(frame, MicrobeJPanel.class, null)).setParameters(templates);
                ((ImagePanel) find(frame, ImagePanel.class, null)).selectImage("rods");
                ((AbstractButton) find(frame, AbstractButton.class, "Run")).doClick();
            }
        });
        // an outline and an axis per long rod: the template leaves out the short one
        assertEquals(6, image.getOverlay().size());
    }

    @Test
    public void messagesReachTheLogTabOfTheMainWindow() throws Exception {
        final MicrobeJ frame = new MicrobeJ();
        frame.run("");
        // The error is sent before the Log tab is ever shown, yet once tab 5 is selected the list
        // holds exactly this one message.
        MJ.showError("image closed");
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                ((JTabbedPane) find(frame, JTabbedPane.class, null)).setSelectedIndex(5);
            }
        });
        JList<?> log = (JList<?>) find((Container) find(frame, LogPanel.class, null), JList.class, null);
        assertEquals(1, log.getModel().getSize());
        // The entry must end with the level in brackets and the text; whatever comes before that
        // is not checked.
        assertTrue(log.getModel().getElementAt(0).toString().endsWith("[Error] image closed"));
    }

    @Test
    public void trackJOpensWithItsPanels() {
        new MicrobeJ().run("TrackJ");
        TrackJ trackJ = null;
        for (Window w : Window.getWindows()) {
            trackJ = w instanceof TrackJ && w.isVisible() ? (TrackJ) w : trackJ;
        }
        assertNotNull(find(trackJ, EditListOfTimeParticlePanel.class, null));
        // TrackJ's fourth tab must be the Tracking tab.
        assertEquals("Tracking", ((JTabbedPane) find(trackJ, JTabbedPane.class, null)).getTitleAt(3));
    }

    /** The first component of that kind (with that text, for a button) in the container. */
    static Component find(Container c, Class<?> kind, String text) {
        for (Component child : c.getComponents()) {
            // The button cast is made only when text is given, so a kind that is not a button must
            // be searched with null text.
            boolean match = kind.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()));
            // A matching child is returned before its own children are searched, so the search is
            // depth first in component order.
            Component found = match ? child : child instanceof Container ? find((Container) child, kind, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
