/*
 * Tests of the result charts and their windows: dataset building for scatter, histogram, stat,
 * profile, shape and heat-map charts, the option panel feeding settings to a chart, Layout menu
 * actions, saving an image, and dropping chart settings onto a window. Small Results are built
 * from plain Property rows by result() and drawn with the settings from setup(), while
 * experiment() runs a full detection on a drawn image for the charts that need real bacteria and
 * spots. GUI tests open windows through ResultGraphPanel or Experiment.show and find components
 * with WindowsTest.find. closeWindows disposes every window after each test, so later scans of
 * Window.getWindows see only the current test's windows.
 */
package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.lang.reflect.Field;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYIntervalSeriesCollection;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.data.xy.XYZDataset;
import org.junit.After;
import org.junit.Test;

public class ResultChartTest {

    @After
    public void closeWindows() {
        // Without this, shownChart and the split-window search in ResultTest could find a window
        // left open by an earlier test.
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    /**
     * Five rows: TYPE puts X 1 and 2 in series 0 and X 3, 4 and 10 in series 1, LETTER puts X 1
     * and 3 in group a and X 2, 4 and 10 in group b, and the row with X 3 has no Y key at all.
     */
    private static Result result() {
        Result result = new Result();
        double[][] rows = {{1, 2, 0, 0}, {2, 4, 0, 1}, {3, Double.NaN, 1, 0}, {4, 8, 1, 1}, {10, 1, 1, 1}};
        for (double[] r : rows) {
            Property p = new Property();
            p.set("X", r[0]);
            // A NaN marks a missing Y, so the key is left unset rather than stored as NaN.
            if (!Double.isNaN(r[1])) {
                p.set("Y", r[1]);
            }
            p.set("TYPE", (int) r[2]);
            p.set("LETTER", r[3] == 0 ? "a" : "b");
            result.add(p);
        }
        return result;
    }

    /**
     * Chart settings with X and Y as axes, TYPE as the series, the given key as the grouping
     * (empty for none) and OPTION_1 set to "3".
     */
    private static Property setup(String group) {
        Property setup = new Property();
        setup.set("X_AXIS", "X");
        setup.set("Y_AXIS", "Y");
        setup.set("SERIE", "TYPE");
        setup.set("GROUP", group);
        setup.set("OPTION_1", "3");
        return setup;
    }

    @Test
    public void scatterDatasetKeepsRowsWithXAndYPerSeries() {
        ResultChart_XYHistoPlot chart = new ResultChart_XYHistoPlot(result(), setup(""));
        ResultData data = chart.getResultData();
        XYSeriesCollection ds = chart.getDataset(null, data, ResultData.ALL);
        // One series per TYPE value, 0 and 1; series 1 keeps X 4 and 10 once the row without Y is
        // dropped.
        assertEquals(2, ds.getSeriesCount());
        // the row without Y is left out of its series
        assertEquals(2, ds.getSeries(0).getItemCount());
        assertEquals(2, ds.getSeries(1).getItemCount());
        // Each plotted item carries the single Data row it came from as its source.
        Object[] sources = ((XYObjectItem) ds.getSeries(1).getDataItem(0)).getSources();
        assertTrue(sources.length == 1 && sources[0] instanceof Data);
    }

    @Test
    public void gridBuildsOneHeadlessChartPerGroupWithMarginalHistograms() {
        ResultChart_XYHistoPlot chart = new ResultChart_XYHistoPlot(result(), setup("LETTER"));
        // Grouping by LETTER gives one chart per letter, a and b.
        Chart[] charts = chart.buildCharts();
        assertEquals(2, charts.length);
        XYIntervalSeriesCollection[] h = chart.getHistograms(chart.getResultData(), ResultData.ALL, 3);
        // X of all rows 1..10 in 3 bins [1;4[ [4;7[ [7;10]: type 0 holds 1 and 2, type 1 holds 3
        // (its row without Y still counts for X), 4 and 10, the maximum, in the last bin
        assertEquals(2.0, h[0].getYValue(0, 0), 0);
        assertEquals(1.0, h[0].getYValue(1, 0), 0);
        assertEquals(1.0, h[0].getYValue(1, 1), 0);
        assertEquals(1.0, h[0].getYValue(1, 2), 0);
        // the Y histogram lies on the Y axis: its count is the x value
        assertEquals(0.0, h[1].getStartXValue(0, 0), 0);
        // Its bin extent runs along Y, so each bar's end Y lies above its start Y.
        assertTrue(h[1].getEndYValue(0, 0) > h[1].getStartYValue(0, 0));
        // Drawing the grid must give an image as wide as the chart.
        image(chart);
    }

    private static void image(ResultChart chart) {
        // getImage renders the chart, and its pixel width must equal the chart's width.
        assertEquals(chart.getWidth(), chart.getImage().getWidth());
    }

    @Test
    public void checkBoxesAndOptionsOfTheOptionPanelReachTheChart() {
        Property p = new Property();
        // The panel reads the chart id from CHART to offer that chart's controls; CHECKBOX_2 is
        // the second check box and OPTION_1 comes back from getOption(1).
        p.set("CHART", ResultChart.getChartId(ResultChart_XYHistoPlot.class));
        p.set("CHECKBOX_2", true);
        p.set("OPTION_1", "4");
        ResultGraphOptionPanel panel = new ResultGraphOptionPanel();
        panel.setParameters(p);
        panel.setControls(new ResultChartField(ResultChart_XYHistoPlot.class));
        // Settings travel into the panel, back out of it and into a chart without a Result, so
        // only the settings are checked here.
        ResultChart chart = new ResultChart_XYHistoPlot(null, panel.getParameters(new Property()));
        // "Line" is the second check box, off by default; "Shape" (on by default) was stored off
        assertTrue(chart.isActive("Line"));
        assertFalse(chart.isActive("Shape"));
        // Gaussian is not stored and keeps its default, off.
        assertFalse(chart.isActive("Gaussian"));
        assertEquals("4", chart.getOption(1));
    }

    @Test
    public void sideBySideHistogramSplitsEachBinBetweenSeries() {
        SideBySideHistogramDataset d = new SideBySideHistogramDataset();
        // Both series share 5 bins over 0 to 10, each 2 wide; side by side, each series takes half
        // of every bin.
        d.addSeries("a", new double[]{3.9}, 5, 0, 10);
        d.addSeries("b", new double[]{1}, 5, 0, 10);
        // Series 0 takes the left half of bin 0, from 0 to 1.
        assertEquals(0.0, d.getStartXValue(0, 0), 1e-9);
        assertEquals(1.0, d.getEndXValue(0, 0), 1e-9);
        // Series 1 takes the right half: its bin 0 starts at 1, and its bin 1, the 3 to 4 half of
        // 2 to 4, is centred at 3.5.
        assertEquals(1.0, d.getStartXValue(1, 0), 1e-9);
        assertEquals(3.5, d.getXValue(1, 1), 1e-9);
    }

    @Test
    public void profilesArePaddedWithAMaskOrResampledToTheCommonWidth() {
        Object[] profiles = {new float[]{1, 2, 3, 4}, new float[]{5, 6}};
        // Profiles 4 and 2 long at WIDTH_LONGEST with centre alignment: the shorter is padded to
        // width 4 at offset 1, so pixel 1 holds its first value 5 and padded pixel 0 is masked
        // out.
        ImageProcessor[][] ip = ResultImage_Profil.getProcessors(profiles, 0, ResultImage_Profil.WIDTH_LONGEST, Integer.MAX_VALUE, 1, ResultImage_Profil.ALIGN_CENTER, false);
        assertEquals(4, ip[0][1].getWidth());
        assertEquals(0, ip[0][1].getMask().get(0, 0));
        assertEquals(5f, ip[0][1].getPixelValue(1, 0), 0);
        // At WIDTH_SHORTEST the longer profile is resampled down to 2 pixels, and its last pixel
        // stays inside the mask.
        ImageProcessor resized = ResultImage_Profil.getProcessors(profiles, 1, ResultImage_Profil.WIDTH_SHORTEST, Integer.MAX_VALUE, 1, 0, false)[0][0];
        assertEquals(2, resized.getWidth());
        assertEquals(255, resized.getMask().get(1, 0));
    }

    @Test
    public void profileChartOfAResultWithoutRowsIsDrawnEmpty() {
        Property p = new Property();
        p.set("Y_AXIS", "Medial.ch1");
        // A Result with no rows must still give a chart, whose dataset has no series.
        Chart[] charts = new ResultChart_Profile(new Result(), p).buildCharts();
        assertEquals(0, charts[0].chart.getXYPlot().getDataset().getSeriesCount());
    }

    @Test
    public void scaleColoursClampToTheBoundsAndChartIdsRoundTrip() {
        XYScaleSeriesCollection ds = new XYScaleSeriesCollection("Grays");
        // Before bounds are set there is no colour; after setBounds(0, 10), values beyond the
        // bounds take the end colours of the Grays scale, and NaN gets none.
        assertNull(ds.getPaint(1));
        ds.setBounds(0, 10);
        assertEquals(new Color(255, 255, 255), ds.getPaint(20));
        assertEquals(new Color(0, 0, 0), ds.getPaint(-5));
        assertNull(ds.getPaint(Double.NaN));
        // A chart id maps back to a new chart of its class, and an unknown id gives null.
        String id = ResultChart.getChartId(ResultChart_XYHistoPlot.class);
        assertTrue(ResultChart.getResultChart(id, null, new Property()) instanceof ResultChart_XYHistoPlot);
        assertNull(ResultChart.getResultChart("unknown", null, new Property()));
    }

    /**
     * Three rods with a spot at their left pole each, detected with their spots and their medial
     * profiles as the "MicrobeJ Run" job does.
     */
    static Experiment experiment() {
        // Each rod is 40 by 12 with rounded corners of 12, placed 60 pixels right and 20 down from
        // the previous one on a 200 by 120 image, and its spot pixels of 250 stand out from the
        // rod's 120.
        ByteProcessor ip = new ByteProcessor(200, 120);
        for (int i = 0; i < 3; i++) {
            ip.setColor(120);
            ip.fill(new Roi(20 + 60 * i, 30 + 20 * i, 40, 12, 12));
            ip.setColor(250);
            ip.fillOval(22 + 60 * i, 34 + 20 * i, 4, 4);
        }
        Property bacteria = new Property();
        bacteria.set("SHAPE", true);
        bacteria.set("PROFILE", true);
        bacteria.set("PROFILES", new Property[]{new Property()});
        Property maxima = new Property();
        maxima.set("TOLERANCE", 50);
        maxima.set("ASSOCIATION", true);
        maxima.set("INSIDE_ASSOCIATION", true);
        // Sub-particle detection is on, the bacteria are measured for shape and one profile, and
        // one maxima channel with tolerance 50 is associated with the bacteria it lies inside; the
        // image is set on the settings before the run.
        Property settings = new Property();
        settings.set("DETECTION_SUBPARTICLE", true);
        settings.set("bacteria", bacteria);
        settings.set("maxima", new Property[]{maxima});
        settings.setImage(new ImPlus(new ImagePlus("cells", ip)));
        Experiment experiment = new Experiment("cells", settings);
        experiment.run();
        return experiment;
    }

    /**
     * The chart of a graph window as Experiment.show opens it, drawn with the given settings.
     */
    static ResultChartPanel chartPanel(Result result, Property settings) {
        // setParameters draws the chart, which is then found among the graph window's components.
        ResultGraphPanel graph = new ResultGraphPanel(result, true);
        graph.setParameters(settings);
        return (ResultChartPanel) WindowsTest.find(graph, ResultChartPanel.class, null);
    }

    /**
     * The item of the chart's Layout menu with that command.
     */
    static JMenuItem layoutItem(ResultChartPanel panel, String command) {
        // Searches the chart's popup menu for the Layout submenu and matches its items by action
        // command; gives null when none match.
        for (Component c : panel.getPopupMenu().getComponents()) {
            if (c instanceof JMenu && "Layout".equals(((JMenu) c).getText())) {
                for (Component item : ((JMenu) c).getMenuComponents()) {
                    if (command.equals(((JMenuItem) item).getActionCommand())) {
                        return (JMenuItem) item;
                    }
                }
            }
        }
        return null;
    }

    @Test
    public void layoutCopyPutsTheLayoutImageOnTheClipboard() throws Exception {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // Putting text on the clipboard first ensures that an image read afterwards was put there
        // by the click.
        clipboard.setContents(new StringSelection(""), null);
        layoutItem(chartPanel(result(), setup("")), "COPY_LAYOUT").doClick();
        // getData throws when the clipboard offers no image, so a click that copies nothing fails
        // the test.
        Image image = (Image) clipboard.getData(DataFlavor.imageFlavor);
        assertTrue(image.getWidth(null) > 0);
    }

    @Test
    public void layoutSavedAsJpegIsWritten() throws Exception {
        File file = File.createTempFile("layout", ".jpg");
        file.deleteOnExit();
        new ResultChart_XYHistoPlot(result(), setup("")).saveImage(file);
        // The saved file must hold data.
        assertTrue(file.length() > 0);
    }

    @Test
    public void heatMapShowsItsTopCountWithTheDefaultLut() {
        Property p = new Property();
        // The X axis reads a location label of each spot's parent cell, over the spots' sub-result
        // Maxima_1.
        p.set("X_AXIS", "PARENT.location." + AssociationLocationValue.LABELS[3]);
        ResultChart chart = new ResultChart_XYCellHeatMapPlot(experiment().getResult().getSubResult("Maxima_1"), p);
        XYPlot plot = chart.buildCharts()[0].chart.getXYPlot();
        XYZDataset counts = (XYZDataset) plot.getDataset();
        // Finds the largest count among the grid cells of the first series.
        double top = 0;
        for (int i = 0; i < counts.getItemCount(0); i++) {
            top = Math.max(top, counts.getZValue(0, i));
        }
        assertTrue(top > 0);
        // The colour of the top count must differ from the plot background, so the default lookup
        // table cannot hide the most frequent cell.
        assertNotEquals(plot.getBackgroundPaint(), ((XYBlockRenderer) plot.getRenderer()).getPaintScale().getPaint(top));
    }

    /**
     * The last shown chart window of that type.
     */
    static ResultGraphPanel shownChart(Class<?> type) {
        ResultGraphPanel shown = null;
        for (Window w : Window.getWindows()) {
            // Only visible windows count, and the last match in the window list wins.
            ResultGraphPanel graph = w.isVisible() ? (ResultGraphPanel) WindowsTest.find(w, ResultGraphPanel.class, null) : null;
            if (graph != null && ResultChart.getChartId(type).equals(graph.getChartId())) {
                shown = graph;
            }
        }
        return shown;
    }

    @Test
    public void shapeChartIsOfferedForTheBacteriaAndDrawn() {
        // show with SHOW_CHART opens chart windows, one of them a shape chart.
        experiment().show(Experiment.SHOW_CHART);
        ResultGraphPanel shapes = shownChart(ResultChart_XYShapePlot.class);
        Property p = new Property();
        p.set("X_AXIS", "SHAPE");
        shapes.setParameters(p);
        // A rod's outline must be drawn with more than 10 points.
        XYDataset outline = ((ResultChartPanel) WindowsTest.find(shapes, ResultChartPanel.class, null)).getChart().getXYPlot().getDataset();
        assertTrue(outline.getItemCount(0) > 10);
    }

    @Test
    public void chartSettingsDroppedAsAPathSelectTheirChartType() {
        Property histogram = setup("");
        histogram.set("CHART", ResultChart.getChartId(ResultChart_Histogram.class));
        ResultChartPanel panel = chartPanel(result(), histogram);
        ResultGraphPanel graph = (ResultGraphPanel) SwingUtilities.getAncestorOfClass(ResultGraphPanel.class, panel);
        JComponent area = (JComponent) SwingUtilities.getAncestorOfClass(JScrollPane.class, panel);
        // Plain words are no settings path and the drop is refused.
        assertFalse(area.getTransferHandler().importData(new TransferHandler.TransferSupport(area, new StringSelection("hello, just some words"))));
        // the path that a chart's drag offers
        String path = new ResultChart_XYStatPlot(result(), setup("")).getFinalParameters().storeTemp();
        // Dropping that path switches the window to the stat chart and takes over its Y axis.
        assertTrue(area.getTransferHandler().importData(new TransferHandler.TransferSupport(area, new StringSelection(path))));
        assertEquals(ResultChart.getChartId(ResultChart_XYStatPlot.class), graph.getChartId());
        assertEquals("Y", graph.getParameters().getS("Y_AXIS"));
        XYDataset drawn = ((ResultChartPanel) WindowsTest.find(graph, ResultChartPanel.class, null)).getChart().getXYPlot().getDataset();
        // The stat chart draws intervals, so this dataset type shows the new chart is in use.
        assertTrue(drawn instanceof XYIntervalSeriesCollection);
    }

    @Test
    public void profileChartIsOfferedForTheBacteriaAndDrawn() throws ReflectiveOperationException {
        Experiment experiment = experiment();
        // Every detected bacterium carries a Medial profile value.
        for (Data d : experiment.getResult().getListItem()) {
            assertTrue(d.get("Medial") instanceof ProfileValue);
        }
        experiment.show(Experiment.SHOW_CHART);
        ResultGraphPanel profiles = shownChart(ResultChart_Profile.class);
        // the profile is picked in the Y axis box's menu
        Field box = ResultGraphPanel.class.getDeclaredField("yAxis"), menu = JComboBoxMenu.class.getDeclaredField("menu");
        box.setAccessible(true);
        menu.setAccessible(true);
        for (Component c : ((JPopupMenu) menu.get(box.get(profiles))).getComponents()) {
            for (Component item : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : new Component[0]) {
                if ("Medial.ch1".equals(((JMenuItem) item).getActionCommand())) {
                    ((JMenuItem) item).doClick();
                }
            }
        }
        // updatePanel redraws the chart with the picked Y axis.
        profiles.updatePanel();
        XYDataset drawn = ((ResultChartPanel) WindowsTest.find(profiles, ResultChartPanel.class, null)).getChart().getXYPlot().getDataset();
        // one profile per rod (x), along y from -1 to 1: its brightest point is the spot, at a pole
        double[] peak = new double[3], at = new double[3];
        // The rod index is X; for each rod the highest Z and the Y where it occurs are kept.
        for (Object o : ((XYSeriesCollection) drawn).getSeries(0).getItems()) {
            XYZObjectItem item = (XYZObjectItem) o;
            int rod = (int) item.getXValue();
            if (item.getZValue() > peak[rod]) {
                peak[rod] = item.getZValue();
                at[rod] = item.getYValue();
            }
        }
        for (int rod = 0; rod < 3; rod++) {
            assertEquals(250, peak[rod], 0);
            // The peak is the spot's 250 and lies more than 0.6 from the centre, toward a pole.
            assertTrue(Math.abs(at[rod]) > 0.6);
        }
        // the XYZ profile takes its X and Y from the profile chosen as Z
        ResultGraphPanel xyz = shownChart(ResultChart_XYZProfilePlot.class);
        Property p = new Property();
        p.set("Z_AXIS", "Medial.ch1");
        // Choosing Medial.ch1 as Z must give a non-empty dataset.
        xyz.setParameters(p);
        assertTrue(((ResultChartPanel) WindowsTest.find(xyz, ResultChartPanel.class, null)).getChart().getXYPlot().getDataset().getItemCount(0) > 0);
    }
}
