/*
 * Drives the header popup menu of the bacteria table that a run's data view opens, by sending
 * right-clicks to the table header and clicking menu items found by their text. showData draws
 * three rods, runs an Experiment on them and finds the table in the frame titled Bacteria_0.
 * rightClick and click then open the popup, and popup reads it back from the menu selection path.
 * Each Swing action runs on the event thread, and closeWindows disposes every window after each
 * test, so later lookups by title or type find no frame left from an earlier test.
 */
package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Roi;
import ij.process.ByteProcessor;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.After;
import org.junit.Test;

/**
 * The editable table that the data mode of a run opens (the main window's result): the menu of a
 * column header.
 */
public class EditListPanelTest {

    @After
    public void closeWindows() {
        // Each window is removed from ImageJ's window list before it is disposed, so the next run
        // does not find it.
        for (Window w : Window.getWindows()) {
            WindowManager.removeWindow(w);
            w.dispose();
        }
    }

    @Test(timeout = 60000)
    public void headerMenuShowsASubValueColumnAndSavesTheTableAsCsv() throws Exception {
        final JTable table = showData();
        // a right-click on the SHAPE header, then its "length" and "Save as CSV..."
        SwingUtilities.invokeAndWait(() -> {
            // Picking length adds the SHAPE.length column, and the header is right-clicked again
            // so that the popup is open for Save as CSV...
            click(table, "SHAPE", "length");
            rightClick(table, "SHAPE");
        });
        assertTrue(table.getColumnModel().getColumnIndex("SHAPE.length") >= 0);
        final AbstractButton save = (AbstractButton) WindowsTest.find(popup(), AbstractButton.class, "Save as CSV...");
        // invokeLater leaves the test thread free to poll for the chooser, while the click that
        // opens it may hold the event thread until the chooser closes.
        SwingUtilities.invokeLater(save::doClick);
        JFileChooser chooser = null;
        // Polls every 50 ms until some showing window holds a JFileChooser; the test timeout
        // bounds the wait.
        while (chooser == null) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                chooser = w.isShowing() && WindowsTest.find(w, JFileChooser.class, null) != null ? (JFileChooser) WindowsTest.find(w, JFileChooser.class, null) : chooser;
            }
        }
        final File csv = File.createTempFile("table", ".csv");
        csv.deleteOnExit();
        final JFileChooser answer = chooser;
        SwingUtilities.invokeAndWait(() -> {
            answer.setSelectedFile(csv);
            answer.approveSelection();
        });
        // An empty task on the event thread returns only after the work queued before it has run,
        // so the file is read after approval has been handled.
        SwingUtilities.invokeAndWait(() -> { });
        List<String> lines = Files.readAllLines(csv.toPath());
        // the header line and a row per rod, with its length of 40 px
        assertEquals(4, lines.size());
        assertTrue(lines.get(0).contains(",SHAPE,SHAPE.length,"));
        assertTrue(lines.get(1).contains(",1,40.05"));
    }

    @Test
    public void showAllColumnsShowsAHiddenColumnOfNumbersAgain() throws Exception {
        final JTable table = showData();
        SwingUtilities.invokeAndWait(() -> {
            click(table, "ZSCORE", "Hide column");
            click(table, "NAME", "Show all columns");
        });
        assertTrue(table.getColumnModel().getColumnIndex("ZSCORE") >= 0);
    }

    /** The data mode of a run on three rods of 40 px: the table of the bacteria. */
    private static JTable showData() {
        // Three rounded 40 by 12 rods of value 120 on a zero background, each 60 px further right
        // and 20 px lower than the last.
        ByteProcessor ip = new ByteProcessor(200, 120);
        ip.setColor(120);
        for (int i = 0; i < 3; i++) {
            ip.fill(new Roi(20 + 60 * i, 30 + 20 * i, 40, 12, 12));
        }
        Property bacteria = new Property();
        bacteria.set("SHAPE", true);
        Property settings = new Property();
        settings.set("bacteria", bacteria);
        settings.setImage(new ImPlus(new ImagePlus("rods", ip)));
        Experiment experiment = new Experiment("e", settings);
        experiment.run();
        experiment.show(Experiment.SHOW_DATA);
        return (JTable) WindowsTest.find(frame("Bacteria_0"), JTable.class, null);
    }

    private static void rightClick(JTable table, String column) {
        JTableHeader header = table.getTableHeader();
        // The click lands 5 px inside the named column's header cell; getColumnIndex throws if
        // that column is not in the table.
        Rectangle r = header.getHeaderRect(table.getColumnModel().getColumnIndex(column));
        // The MOUSE_CLICKED event carries button 3 and popupTrigger true, and it goes straight to
        // the header rather than through the event queue.
        header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 5, r.y + 5, 1, true, MouseEvent.BUTTON3));
    }

    /** Picks an item of the menu of a column header. */
    private static void click(JTable table, String column, String item) {
        rightClick(table, column);
        ((AbstractButton) WindowsTest.find(popup(), AbstractButton.class, item)).doClick();
    }

    private static JPopupMenu popup() {
        // Element 0 of the selected path is the popup opened by the last right-click, so a menu
        // must be open when this is called.
        return (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
    }

    private static JFrame frame(String title) {
        for (Window w : Window.getWindows()) {
            // Returns the first visible JFrame with exactly this title, or null when none matches.
            if (w instanceof JFrame && w.isVisible() && title.equals(((JFrame) w).getTitle())) {
                return (JFrame) w;
            }
        }
        return null;
    }
}
