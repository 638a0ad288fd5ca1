/*
 * Runs ChannelAligner_, FlattenRoi_, SaveOverlayToSvg_, Debug_Polygon and Debug_Graph4 through
 * ImageJ's plug-in entry points on tiny images, then checks pixels, written files, printed output
 * and chart data. run mimics a macro call, so dialogs take their answers from an option string.
 * Tests that need a real dialog instead start a thread that waits for the dialog to show and acts
 * on it as a user would; that thread is joined once the plug-in returns. The aligner reads its
 * defaults from Prefs, so each aligner test sets them first. find walks the AWT component tree for
 * those threads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.Line;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.PointRoi;
import ij.gui.Roi;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each plug-in of the default package, started the way ImageJ starts it, on a small synthetic input. */
public class PluginsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** As IJ.run does: the dialogs read the macro options on a "Run$_" thread. */
    private static void run(ImagePlus imp, String className, String options) {
        // The thread's name and the macro options are both restored in finally, so later tests run
        // without macro input even if the plug-in throws.
        Thread thread = Thread.currentThread();
        String name = thread.getName();
        thread.setName("Run$_" + className);
        Macro.setOptions(options);
        try {
            IJ.runPlugIn(imp, className, "");
        } finally {
            Macro.setOptions(null);
            thread.setName(name);
        }
    }

    private static ByteProcessor spot(int width, int height, int x, int y) {
        ByteProcessor bp = new ByteProcessor(width, height);
        // A single pixel of 200 on black, so any shift moves it visibly and interpolation splits
        // its value between neighbours.
        bp.set(x, y, 200);
        return bp;
    }

    /** Two channels with a spot of 200 at (5,5) each, shown in colour mode. */
    private static CompositeImage twoChannels() {
        ImageStack stack = new ImageStack(16, 16);
        stack.addSlice(spot(16, 16, 5, 5));
        stack.addSlice(spot(16, 16, 5, 5));
        ImagePlus imp = new ImagePlus("two channels", stack);
        imp.setDimensions(2, 1, 1);
        return new CompositeImage(imp, IJ.COLOR);
    }

    @Test
    public void channelAlignerShiftsTheTickedChannelByTheSavedSubPixelOffset() {
        CompositeImage ci = twoChannels();
        // offsets and method come from the saved values, which must keep their fraction;
        // "ch." ticks channel 1 only (channel 2's box is "ch._0" in macro options)
        Prefs.set("MicrobeJ.translate.xOffset", 2.5);
        Prefs.set("MicrobeJ.translate.yOffset", -2);
        Prefs.set("MicrobeJ.translate.method", ImageProcessor.BILINEAR);
        run(ci, "ChannelAligner_", "ch.");
        ImageProcessor c1 = ci.getStack().getProcessor(1), c2 = ci.getStack().getProcessor(2);
        assertEquals(0, c1.get(5, 5));
        assertEquals(100, c1.get(7, 3));
        assertEquals(100, c1.get(8, 3));
        assertEquals(200, c2.get(5, 5));
        // The composite must still be in colour mode after its channel was rewritten.
        assertEquals(IJ.COLOR, ci.getMode());
    }

    @Test
    public void channelAlignerShiftsEverySliceOfAStackWithoutFrames() {
        ImageStack stack = new ImageStack(16, 16);
        for (int z = 0; z < 3; z++)
            stack.addSlice(spot(16, 16, 5, 5));
        ImagePlus imp = new ImagePlus("slices", stack);
        // "frames" was chosen earlier on a hyperstack; a stack of slices only has no such choice
        Prefs.set("MicrobeJ.translate.position", 2);
        Prefs.set("MicrobeJ.translate.xOffset", 2);
        Prefs.set("MicrobeJ.translate.yOffset", 0);
        run(imp, "ChannelAligner_", "method=None");
        for (int z = 1; z <= 3; z++)
            assertEquals(200, imp.getStack().getProcessor(z).get(7, 5));
    }

    @Test(timeout = 60000)
    public void channelAlignerPreviewShowsTheChosenMethodAndCancelLeavesThePixelsAsTheyWere() throws Exception {
        CompositeImage ci = twoChannels();
        Prefs.set("MicrobeJ.translate.xOffset", 0.5);
        Prefs.set("MicrobeJ.translate.yOffset", 0);
        // A half-pixel bilinear shift, so the preview should show the 200 split 100/100 over x 5
        // and x 6.
        Prefs.set("MicrobeJ.translate.method", ImageProcessor.BILINEAR);
        // The reference to channel 1's pixel array; the user thread waits until the preview
        // installs a different array, then reads the previewed values.
        Object original = ci.getStack().getPixels(1);
        double[] preview = new double[2];
        // a user ticks Preview, looks at the shifted channel, then presses Cancel
        Thread user = new Thread(() -> {
            try {
                GenericDialog gd = null;
                // Polls every 20 ms until a GenericDialog is on screen. Meanwhile the test thread
                // is blocked in runPlugIn by that dialog.
                while (gd == null || !gd.isShowing()) {
                    for (Window w : Window.getWindows())
                        gd = w instanceof GenericDialog ? (GenericDialog) w : gd;
                    Thread.sleep(20);
                }
                GenericDialog dialog = gd;
                Checkbox box = find(dialog, Checkbox.class, c -> "Preview".equals(c.getLabel()));
                // setState alone notifies no listener, so itemStateChanged is called by hand on
                // the event thread, as a click would do.
                EventQueue.invokeAndWait(() -> {
                    box.setState(true);
                    dialog.itemStateChanged(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box, ItemEvent.SELECTED));
                });
                while (ci.getStack().getPixels(1) == original)
                    Thread.sleep(20);
                preview[0] = ci.getStack().getProcessor(1).get(5, 5);
                preview[1] = ci.getStack().getProcessor(1).get(6, 5);
                Button cancel = find(dialog, Button.class, b -> "Cancel".equals(b.getLabel()));
                // Cancel is delivered straight to the dialog's actionPerformed on the event
                // thread; this closes the dialog and lets runPlugIn return.
                EventQueue.invokeAndWait(() -> dialog.actionPerformed(new ActionEvent(cancel, ActionEvent.ACTION_PERFORMED, "Cancel")));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        user.start();
        // No macro options, so the dialog is really shown and waits for the user thread.
        IJ.runPlugIn(ci, "ChannelAligner_", "");
        user.join();
        assertEquals(100, preview[0], 0);
        assertEquals(100, preview[1], 0);
        // After Cancel, channel 1 must hold its original pixels again: the spot at (5,5) and
        // nothing at (6,5).
        assertEquals(200, ci.getStack().getProcessor(1).get(5, 5));
        assertEquals(0, ci.getStack().getProcessor(1).get(6, 5));
    }

    @Test
    public void flattenRoiDrawsTheOverlayScaledOnTheChosenBackground() {
        ByteProcessor bp = new ByteProcessor(12, 10);
        bp.setColor(50);
        bp.fill();
        ImagePlus imp = new ImagePlus("cells", bp);
        Roi roi = new Roi(2, 2, 5, 4);
        roi.setStrokeColor(Color.red);
        imp.setOverlay(new Overlay(roi));
        // resolution=2 doubles the 12 x 10 image to a 24 x 20 RGB image. The ROI's corners (2,2)
        // and (7,6) land at (4,4) and (14,12) and are drawn white despite the red stroke. Both
        // (9,8) inside and (2,2) outside are black, so the grey 50 was replaced by the black
        // background.
        run(imp, "FlattenRoi_", "resolution=2 thickness=1 background=Black colors=White");
        ImagePlus flat = WindowManager.getCurrentImage();
        try {
            assertEquals(24, flat.getBitDepth());
            assertEquals(24, flat.getWidth());
            assertEquals(20, flat.getHeight());
            ImageProcessor ip = flat.getProcessor();
            assertEquals(0xffffff, ip.get(4, 4) & 0xffffff);
            assertEquals(0xffffff, ip.get(14, 12) & 0xffffff);
            assertEquals(0, ip.get(9, 8) & 0xffffff);
            assertEquals(0, ip.get(2, 2) & 0xffffff);
        } finally {
            // Clearing changes lets close proceed without asking to save.
            flat.changes = false;
            flat.close();
        }
    }

    /** The first component of the given type inside c that passes the test. */
    private static <T> T find(Component c, Class<T> type, Predicate<T> test) {
        // c itself is tested before its children, so a matching container is returned without
        // searching inside it.
        if (type.isInstance(c) && test.test(type.cast(c)))
            return type.cast(c);
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, test);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Answers the next file dialog as a user would: types the path as the file name and presses Enter. */
    private static Thread answerFileDialog(String path) {
        // the plain AWT dialog (not GTK's), whose name field can be reached, on every machine
        System.setProperty("sun.awt.disableGtkFileDialogs", "true");
        // Polls every 20 ms for a showing FileDialog and puts path into its name. It then looks
        // for the text field that now holds path and fires that field's action listeners on the
        // event thread, as pressing Enter would.
        Thread user = new Thread(() -> {
            try {
                while (true) {
                    for (Window w : Window.getWindows())
                        if (w instanceof FileDialog && w.isShowing()) {
                            try {
                                ((FileDialog) w).setFile(path);
                            } catch (RuntimeException notReadyYet) {
                                // If setFile throws while the dialog is not ready, that window is
                                // skipped and tried again on the next poll.
                                continue;
                            }
                            // Every window is searched, not only w, for a showing text field that
                            // holds path.
                            for (Window d : Window.getWindows()) {
                                TextField name = find(d, TextField.class, f -> path.equals(f.getText()));
                                if (name != null && name.isShowing()) {
                                    EventQueue.invokeAndWait(() -> {
                                        for (ActionListener l : name.getActionListeners())
                                            l.actionPerformed(new ActionEvent(name, ActionEvent.ACTION_PERFORMED, path));
                                    });
                                    // The thread ends after one answer; the test joins it after
                                    // the plug-in returns.
                                    return;
                                }
                            }
                        }
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        user.start();
        return user;
    }

    @Test(timeout = 60000)
    public void saveOverlayToSvgWritesEachShapeIntoAValidSvgFile() throws Exception {
        ImagePlus imp = new ImagePlus("cells", new ByteProcessor(40, 30));
        Roi box = new Roi(2, 3, 10, 8);
        box.setStrokeColor(Color.red);
        Overlay overlay = new Overlay(box);
        overlay.add(new Line(1, 1, 20, 25));
        overlay.add(new PointRoi(30, 20));
        imp.setOverlay(overlay);
        File dir = folder.newFolder("svg");
        // The name is given without an extension, and the test expects the file overlay.svg.
        Thread user = answerFileDialog(new File(dir, "overlay").getPath());
        IJ.runPlugIn(imp, "SaveOverlayToSvg_", "");
        user.join();
        File svg = new File(dir, "overlay.svg");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Stops the parser from loading the external DTD that an SVG file may declare, so the
        // check only needs well-formed XML with an svg root element.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        assertEquals("svg", factory.newDocumentBuilder().parse(svg).getDocumentElement().getTagName());
        String text = new String(Files.readAllBytes(svg.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("<g id=\"Position 1\">"));
        assertTrue(text.contains("stroke:rgb(255,0,0)"));
        // The 10 x 8 rectangle at (2,3) is written as a closed path through (2,3), (12,3), (12,11)
        // and (2,11); the line is one segment, and the point is a circle centred on (30,20).
        assertTrue(text.contains("d='M2,3L12,3L12,11L2,11L2,3'"));
        assertTrue(text.contains("d='M1,1L20,25'"));
        assertTrue(text.contains("cx='30' cy='20'"));
    }

    @Test(timeout = 60000)
    public void saveOverlayToSvgWritesEachRoiWithItsOwnColourAndWidth() throws Exception {
        ImagePlus imp = new ImagePlus("cells", new ByteProcessor(40, 30));
        Roi box = new Roi(2, 3, 10, 8);
        box.setStrokeColor(Color.red);
        box.setStrokeWidth(2);
        Overlay overlay = new Overlay(box);
        overlay.add(new OvalRoi(20, 5, 10, 6));
        overlay.add(new PointRoi(30, 20));
        overlay.add(new Roi(5, 15, 6, 6));
        Line line = new Line(5, 25, 30, 25);
        line.setStrokeWidth(3);
        overlay.add(line);
        imp.setOverlay(overlay);
        File dir = folder.newFolder("svg");
        Thread user = answerFileDialog(new File(dir, "styles").getPath());
        IJ.runPlugIn(imp, "SaveOverlayToSvg_", "");
        user.join();
        String text = new String(Files.readAllBytes(new File(dir, "styles.svg").toPath()), StandardCharsets.UTF_8);
        // ROIs without a colour of their own are expected in ImageJ's default ROI colour, which is
        // read here rather than written out.
        Color c = Roi.getColor();
        String roiColour = "stroke:rgb(" + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + ")";
        // The oval at (20,5), 10 x 6, gives centre (25,8) with radii 5 and 3. An unset width is
        // written as 1.0, and the line's width of 3 as 3.0.
        assertTrue(text, text.contains("<ellipse cx='25' cy='8' rx='5' ry='3' style='stroke-width:1.0;" + roiColour));
        assertTrue(text, text.contains("stroke-width:1.0;" + roiColour + ";stroke-opacity:1.0;stroke-linecap:square;stroke-miterlimit:10;fill:none'><path d='M5,15"));
        assertTrue(text, text.contains("stroke-width:3.0;" + roiColour + ";stroke-opacity:1.0;stroke-linecap:square;stroke-miterlimit:10;fill:none'><path d='M5,25L30,25'"));
    }

    @Test
    public void debugPolygonLogsTheProjectionOntoTheFirstSegment() {
        // Debug_Polygon prints to System.out, so its output is captured in a buffer and the real
        // stream is restored in finally.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            IJ.runPlugIn("Debug_Polygon", "");
        } finally {
            System.setOut(out);
        }
        String line = log.toString().trim();
        assertTrue(line, line.contains("index=0") && line.endsWith("/true"));
        // the point lies on the first segment, 0.291 along it from the first vertex
        Matcher m = Pattern.compile("projection=(\\S+) distance=(\\S+)").matcher(line);
        assertTrue(line, m.find());
        assertEquals(0, Double.parseDouble(m.group(1)), 1e-4);
        assertEquals(0.29103, Double.parseDouble(m.group(2)), 1e-4);
    }

    @Test
    public void debugGraph4ShowsTheScatterWithTheHistogramsOfEachSeries() throws Exception {
        IJ.runPlugIn("Debug_Graph4", "");
        // An empty task run with invokeAndWait lets the event queue handle the events already
        // posted before the frames are searched.
        SwingUtilities.invokeAndWait(() -> { });
        // The last showing frame titled "XYHisto" is kept.
        Frame frame = null;
        for (Frame f : Frame.getFrames())
            if (f.isShowing() && "XYHisto".equals(f.getTitle()))
                frame = f;
        try {
            XYPlot plot = find(frame, ChartPanel.class, p -> true).getChart().getXYPlot();
            // Dataset 0 holds the points and dataset 1 the x histogram, whose counts are y values.
            // Dataset 2 is the y histogram, whose counts are read from x.
            XYDataset points = plot.getDataset(0), xHisto = plot.getDataset(1), yHisto = plot.getDataset(2);
            assertEquals(4, points.getSeriesCount());
            for (int s = 0; s < 4; s++) {
                int n = points.getItemCount(s);
                assertTrue(n >= 1000 && n <= 3000);
                assertEquals(10, xHisto.getItemCount(s));
                double xCount = 0, yCount = 0;
                for (int i = 0; i < 10; i++) {
                    xCount += xHisto.getYValue(s, i);
                    yCount += yHisto.getXValue(s, i);
                }
                // The ten bins of each series must add up to its point count on both axes.
                assertEquals(n, xCount, 0);
                assertEquals(n, yCount, 0);
            }
        } finally {
            // Disposes the chart window even when an assertion fails.
            frame.dispose();
        }
    }
}
