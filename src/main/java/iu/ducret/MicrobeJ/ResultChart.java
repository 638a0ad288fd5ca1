package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import javax.swing.JPanel;

import org.jfree.chart.ChartColor;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYIntervalSeriesCollection;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleEdge;

/**
 * A chart of a Result. The setup Property names the columns (X_AXIS, Y_AXIS, Z_AXIS), the series
 * (SERIE), the grid (GROUP: one chart per group), the filter (FILTER), the palette (COLOR), the
 * lookup table (SCALE_LUT), the statistic (STAT), the legend (LEGEND, LEGEND_POSITION), the
 * checkboxes (CHECKBOX_i) and options (OPTION_i) of the chart type. Each subclass builds one
 * JFreeChart per group in getChart; this class lays them out, colours them, draws them and maps
 * clicks back to the result's objects.
 *
 * The static FIELDS(_DEFAULT), CHECKBOXES(_DEFAULT), OPTIONS(_DEFAULT), ICON and CATEGORY describe a chart
 * type for ResultChartField; the ones here are the defaults a subclass inherits.
 */
public abstract class ResultChart extends ResultSubPanel implements Serializable, ChartMouseListener, ComponentListener {

    /**
     * These statics are read by reflection on the concrete class (getStaticStrings,
     * getStaticBooleans, getChartFields), so a chart type must declare them public static under
     * these exact names. FIELDS[0] is the type's display name, and a non-empty FIELDS[7] gives the
     * type a legend.
     */
    public static String[] FIELDS = {"*none*"};
    public static String[] FIELDS_DEFAULT = {};
    public static String[] CHECKBOXES = {};
    public static boolean[] CHECKBOXES_DEFAULT = {};
    public static String[] OPTIONS = {};
    public static String[] OPTIONS_DEFAULT = {};
    public static String ICON = "";
    public static int CATEGORY = 0;

    public static final String[] COLOR_NAME = {"Default", "Rainbow", "Gray", "Red", "Green", "Blue", "Fire"};
    public static final String[] LEGEND_POSITION = {"Bottom", "Right", "Top", "Left", "None"};
    private static final String[] LUT_TITLE = {"Fire", "Grays", "Ice", "Spectrum", "Red", "Green", "Blue", "Cyan", "Magenta", "Yellow"};
    /**
     * The order is X pair then Y pair, each as min then max. It matches the array from
     * getAxisRanges, so index i names bound i.
     */
    private static final String[] AXIS_PROPERTIES = {"X_MIN", "X_MAX", "Y_MIN", "Y_MAX"};
    /**
     * Only types listed here are found by getChartClass and getChartFields.
     */
    private static final Class[] CHART_CLASSES = {
        ResultChart_Histogram.class, ResultChart_BarGraph.class, ResultChart_PieGraph.class,
        ResultChart_XYStatPlot.class, ResultChart_XYZPlot.class, ResultChart_XYHistoPlot.class,
        ResultChart_XYFitPlot.class, ResultChart_XYCellDensityPlot.class, ResultChart_XYCellHeatMapPlot.class,
        ResultChart_XYShapePlot.class, ResultChart_Profile.class, ResultChart_XYZProfilePlot.class
    };

    protected String xAxis, yAxis, zAxis, series, groups, filter, sorting, title;
    protected PlotOrientation orientation;
    /**
     * True while the data is split into several charts (one per group).
     */
    protected boolean multiChart;
    transient public JFreeChart chart;
    /**
     * Range of the colour scale; NaN ends are set from the data.
     */
    public Range rScale;
    private final ArrayList<PlotMarker> markers = new ArrayList<PlotMarker>();
    private int count;
    private transient Chart[] charts;
    /**
     * Per chart: X lower, X upper, Y lower, Y upper, taken just after building. The entry is null
     * for a chart that is not XY.
     */
    private transient double[][] builtRanges;
    private transient ColoredLabel[] seriesLabels;
    private transient ArrayList<ResultChartPanel> chartPanels;
    private static final long serialVersionUID = 1L;

    public ResultChart(Result result, Property parameters) {
        super(result, parameters);
        // The model is taken from the result only when the superclass left it unset.
        if (this.result != null && resultModel == null) {
            resultModel = this.result.getModel();
        }
        xAxis = getAxis("X_AXIS");
        yAxis = getAxis("Y_AXIS");
        zAxis = getAxis("Z_AXIS");
        series = getAxis("SERIE");
        groups = getAxis("GROUP");
        filter = this.parameters.getS("FILTER", "");
        // the third field of a chart type is its Z axis, which sorting charts use as the sort key
        sorting = zAxis;
        title = this.parameters.getS("TITLE", "");
        orientation = PlotOrientation.VERTICAL;
        rScale = new Range(Double.NaN, Double.NaN);
        // CHART is stored so that getResultChart, given an empty id, rebuilds this same type from
        // the saved parameters.
        this.parameters.set("CHART", getChartId(getClass()));
        if (name == null || name.isEmpty()) {
            setName(getStaticStrings(getClass(), "FIELDS")[0]);
        }
    }

    private String getAxis(String key) {
        String s = parameters.getS(key, "");
        // "*none*" is the field placeholder for no column. It is turned into "" so callers only
        // test isEmpty.
        return s == null || "*none*".equals(s) ? "" : s;
    }

    @Override
    public abstract ResultChart duplicate();

    /**
     * Builds the chart of one group of the data ("all" when there is no grid).
     */
    public abstract JFreeChart getChart(ResultData data, Object group);

    public ResultData getResultData() {
        return resultModel != null ? resultModel.getResultData(xAxis, yAxis, zAxis, series, groups, filter) : null;
    }

// <editor-fold defaultstate="collapsed" desc="Settings">
    /**
     * The label of axis 0 (X), 1 (Y) or 2 (Z): the column's label without its formula, the
     * result's name for "@item", and the column names joined by ";" for several columns.
     */
    public String getLabelAxis(int axis) {
        String h = axis == 0 ? xAxis : axis == 1 ? yAxis : axis == 2 ? zAxis : "";
        StringBuilder sb = new StringBuilder();
        // Several columns are separated by ";" (e.g. "LENGTH;WIDTH"), and empty pieces are
        // skipped. Each label is cut at its first FORMULA_CHAR.
        for (String s : h.split(";")) {
            if (!s.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(";");
                }
                String l = getHeading(s);
                sb.append(l.contains(Heading.FORMULA_CHAR) ? l.substring(0, l.indexOf(Heading.FORMULA_CHAR)) : l);
            }
        }
        return sb.toString();
    }

    public String getLabelXAxis() {
        return getLabelAxis(0);
    }

    public String getLabelYAxis() {
        return getLabelAxis(1);
    }

    /**
     * Parameter keys of checkbox i and option i (1-based) of a chart type, shared with ResultGraphOptionPanel.
     */
    static String getCheckBoxKey(int i) {
        return "CHECKBOX_" + i;
    }

    static String getOptionKey(int i) {
        return "OPTION_" + i;
    }

    /**
     * State of a checkbox of this chart type, by its label, with the type's default; off for a
     * label the type does not list.
     */
    public boolean isActive(String label) {
        String[] labels = getStaticStrings(getClass(), "CHECKBOXES");
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].equals(label)) {
                boolean[] def = getStaticBooleans(getClass(), "CHECKBOXES_DEFAULT");
                // Keys are 1-based: the label at index 0 reads CHECKBOX_1. It falls back to false
                // when CHECKBOXES_DEFAULT is shorter than CHECKBOXES.
                return parameters.getB(getCheckBoxKey(i + 1), i < def.length && def[i]);
            }
        }
        return false;
    }

    /**
     * Option i (1-based) of this chart type, with the type's default.
     */
    public String getOption(int i) {
        String[] def = getStaticStrings(getClass(), "OPTIONS_DEFAULT");
        // i starts at 1. Option 1 reads OPTION_1 with OPTIONS_DEFAULT[0] as its default.
        return parameters.getS(getOptionKey(i), i - 1 < def.length ? def[i - 1] : "");
    }

    public int getStatMode() {
        return parameters.getI("STAT", 0);
    }

    public String getStatName() {
        int mode = getStatMode();
        return mode >= 0 && mode < Result.STATISTIC_NAME_DEFAULT.length ? Result.STATISTIC_NAME_DEFAULT[mode] : "";
    }

    /**
     * True when the chart type has a legend field, LEGEND is on and the position is not "None".
     */
    public boolean isLegendActive() {
        String[] f = getStaticStrings(getClass(), "FIELDS");
        int position = parameters.getI("LEGEND_POSITION", 0);
        // The last LEGEND_POSITION entry, "None", turns the legend off. Index 7 of FIELDS is the
        // chart type's legend field.
        return f.length > 7 && !f[7].isEmpty() && parameters.getB("LEGEND", true) && position < LEGEND_POSITION.length - 1;
    }

    public Color getColor(String key, Color defaultColor) {
        return parameters.getC(key, defaultColor);
    }

    public String getLut() {
        String lut = parameters.getS("SCALE_LUT", LUT_TITLE[0]);
        // A numeric SCALE_LUT value is treated as unset and gives the first table, "Fire".
        return lut == null || lut.isEmpty() || Property.isNumeric(lut) ? LUT_TITLE[0] : lut;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void addMarker(PlotMarker marker) {
        markers.add(marker);
    }

    /**
     * The series of the last data read, one per series of the data, coloured by the palette.
     */
    public ColoredLabel[] getSeries() {
        return seriesLabels != null ? seriesLabels : new ColoredLabel[0];
    }

    private void setSeries(ResultData data) {
        Object[] keys = data != null ? data.series() : new Object[0];
        Color[] colors = getColors(parameters.getI("COLOR", 0), keys.length);
        seriesLabels = new ColoredLabel[keys.length];
        for (int i = 0; i < keys.length; i++) {
            seriesLabels[i] = new ColoredLabel(data.getSeriesHeading(keys[i]), colors[i]);
            seriesLabels[i].setIndex(i);
        }
    }

    /**
     * Sets both axes of an XY plot; a range with NaN ends or without width is left to the plot.
     */
    public void setRangeDataset(XYPlot plot, Range x, Range y) {
        // A comparison with NaN is false, so a NaN end or a zero-width range leaves that axis to
        // the plot's auto range.
        if (x != null && x.max > x.min) {
            plot.getDomainAxis().setRange(x.min, x.max);
        }
        if (y != null && y.max > y.min) {
            plot.getRangeAxis().setRange(y.min, y.max);
        }
    }
// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="Charts">
    /**
     * The charts last built, one per group.
     */
    public Chart[] getCharts() {
        return charts != null ? charts : new Chart[0];
    }

    /**
     * Reads the data and builds one chart per group when GROUP splits it in several groups, else
     * a single chart of all rows.
     */
    public Chart[] buildCharts() {
        // Series labels are set before any chart is built, because updateChart reads them through
        // getSeries to colour each chart.
        ResultData data = getResultData();
        setSeries(data);
        // A single group, or no GROUP, gives one chart of all rows titled with TITLE rather than a
        // group title.
        Object[] keys = data != null && !groups.isEmpty() && data.groupsCount() > 1 ? data.groups() : new Object[]{ResultData.ALL};
        multiChart = keys.length > 1;
        Chart[] c = new Chart[keys.length];
        builtRanges = new double[keys.length][];
        for (int i = 0; i < keys.length; i++) {
            JFreeChart jf = getChart(data, keys[i]);
            // data is not null here whenever multiChart is set, because the group keys came from
            // it.
            String groupTitle = multiChart ? data.getGroupsHeading() + ": " + data.getLabelHeading(keys[i]) : "";
            c[i] = new Chart(jf, groupTitle);
            if (jf != null) {
                updateChart(c[i]);
                // Ranges are recorded after updateChart has applied any stored X_MIN to Y_MAX.
                // Those stored bounds therefore count as built, and getFinalParameters only saves
                // later changes.
                builtRanges[i] = getAxisRanges(jf);
            }
        }
        charts = c;
        return charts;
    }

    /**
     * Title, legend, markers, stored axis ranges and colours of a freshly built chart.
     */
    private void updateChart(Chart c) {
        JFreeChart jf = c.chart;
        jf.setTitle(multiChart ? c.getGroupTitle() : title);
        LegendTitle legend = jf.getLegend();
        if (legend != null) {
            legend.setVisible(isLegendActive());
            int position = parameters.getI("LEGEND_POSITION", 0);
            // Position 0 and any unknown value give the bottom. "None" (4) is handled by hiding
            // the legend through isLegendActive.
            legend.setPosition(position == 1 ? RectangleEdge.RIGHT : position == 2 ? RectangleEdge.TOP : position == 3 ? RectangleEdge.LEFT : RectangleEdge.BOTTOM);
        }
        jf.setBackgroundPaint(Color.WHITE);
        Plot plot = jf.getPlot();
        if (plot instanceof XYPlot) {
            XYPlot xy = (XYPlot) plot;
            // Markers are cleared first so that rebuilding a chart does not stack copies of them.
            xy.clearDomainMarkers();
            xy.clearRangeMarkers();
            for (PlotMarker m : markers) {
                m.addTo(xy);
            }
            double x0 = parameters.getD("X_MIN", Double.NaN), x1 = parameters.getD("X_MAX", Double.NaN);
            double y0 = parameters.getD("Y_MIN", Double.NaN), y1 = parameters.getD("Y_MAX", Double.NaN);
            setRangeDataset(xy, new Range(x0, x1), new Range(y0, y1));
        }
        updateGraphColor(c);
        updateSeriesColor(jf);
    }

    /**
     * Background and grid lines of the plot (BACKGROUND_COLOR, GRID_COLOR).
     */
    public void updateGraphColor(Chart c) {
        Plot plot = c.getPlot();
        if (plot != null) {
            plot.setBackgroundPaint(getColor("BACKGROUND_COLOR", Color.WHITE));
            Color grid = getColor("GRID_COLOR", Color.LIGHT_GRAY);
            if (plot instanceof XYPlot) {
                ((XYPlot) plot).setDomainGridlinePaint(grid);
                ((XYPlot) plot).setRangeGridlinePaint(grid);
            } else if (plot instanceof CategoryPlot) {
                ((CategoryPlot) plot).setRangeGridlinePaint(grid);
            }
        }
    }

    /**
     * Paints each series in its colour and stroke, transparent when the series is off.
     */
    public void updateSeriesColor(JFreeChart chart) {
        if (chart == null) {
            return;
        }
        Plot plot = chart.getPlot();
        for (ColoredLabel s : getSeries()) {
            // An inactive series is painted transparent rather than removed, so the indices and
            // colours of the other series do not move.
            Color color = s.isActive() ? s.getColor() : MJ.TRANSPARENT;
            if (plot instanceof XYPlot) {
                XYItemRenderer r = ((XYPlot) plot).getRenderer();
                if (r != null) {
                    r.setSeriesPaint(s.getIndex(), color);
                    r.setSeriesStroke(s.getIndex(), s.getBasicStroke());
                    r.setSeriesVisibleInLegend(s.getIndex(), s.isActive());
                }
            } else if (plot instanceof CategoryPlot) {
                CategoryItemRenderer r = ((CategoryPlot) plot).getRenderer();
                if (r != null) {
                    r.setSeriesPaint(s.getIndex(), color);
                }
            }
        }
    }

    private static double[] getAxisRanges(JFreeChart jf) {
        if (jf.getPlot() instanceof XYPlot) {
            XYPlot plot = (XYPlot) jf.getPlot();
            ValueAxis d = plot.getDomainAxis(), r = plot.getRangeAxis();
            return new double[]{d.getLowerBound(), d.getUpperBound(), r.getLowerBound(), r.getUpperBound()};
        }
        return null;
    }

    /**
     * Adds the axis ranges of a single XY chart when they differ from the built ones (the user
     * zoomed or panned), so a rebuild keeps them; removeAxisProperties drops them again.
     */
    @Override
    public Property getFinalParameters() {
        Property p = super.getFinalParameters();
        // Only a single chart keeps its zoom. A grid of charts shares one parameter set, so one
        // range could not hold for all of them.
        if (charts != null && charts.length == 1 && charts[0].chart != null && builtRanges != null && builtRanges[0] != null) {
            double[] now = getAxisRanges(charts[0].chart);
            if (now != null) {
                // i = 0 checks the X pair and i = 2 the Y pair. An axis is saved as a whole pair
                // as soon as either end differs from the built value.
                for (int i = 0; i < 4; i += 2) {
                    if (now[i] != builtRanges[0][i] || now[i + 1] != builtRanges[0][i + 1]) {
                        p.set(AXIS_PROPERTIES[i], now[i]);
                        p.set(AXIS_PROPERTIES[i + 1], now[i + 1]);
                    }
                }
            }
        }
        return p;
    }

    public static void removeAxisProperties(Property p) {
        for (String key : AXIS_PROPERTIES) {
            p.remove(key);
        }
    }

    /**
     * The charts in a grid of ResultChartPanels; w and h of -1 take the panel's stored size.
     */
    @Override
    public JPanel getPanel(int w, int h) {
        int width = w > 0 ? w : getWidth();
        int height = h > 0 ? h : getHeight();
        Chart[] c = buildCharts();
        chartPanels = new ArrayList<ResultChartPanel>();
        // The grid is near-square. For example, 5 charts give 3 columns and 2 rows. Math.max
        // guards the case of no charts, where cols would be 0.
        int cols = (int) Math.ceil(Math.sqrt(c.length));
        int rows = (int) Math.ceil((double) c.length / Math.max(1, cols));
        JPanel panel = new JPanel(new GridLayout(Math.max(1, rows), Math.max(1, cols)));
        panel.setBackground(Color.WHITE);
        for (Chart chart : c) {
            if (chart.chart != null) {
                // Each cell is at least 300 px on each side, whatever the requested size.
                panel.add(new ResultChartPanel(this, chart.chart, true, Math.max(300, width / Math.max(1, cols)), Math.max(300, height / Math.max(1, rows))));
            }
        }
        return panel;
    }

    public void addChartPanel(ResultChartPanel panel) {
        if (chartPanels == null) {
            chartPanels = new ArrayList<ResultChartPanel>();
        }
        chartPanels.add(panel);
    }

    /**
     * Opens the chart editor of the first chart panel.
     */
    public void showProperties() {
        if (chartPanels != null && !chartPanels.isEmpty()) {
            chartPanels.get(0).doEditChartProperties();
        }
    }

    /**
     * Draws the charts in the same grid as the panel, without needing a window.
     */
    @Override
    public void draw(Graphics2D g2, int w, int h) {
        // The last built charts are reused. The stored panel size is used and the w and h
        // arguments are not read.
        Chart[] c = charts != null && charts.length > 0 ? charts : buildCharts();
        int width = getWidth(), height = getHeight();
        int cols = (int) Math.ceil(Math.sqrt(c.length));
        int rows = (int) Math.ceil((double) c.length / Math.max(1, cols));
        double cw = (double) width / Math.max(1, cols), ch = (double) height / Math.max(1, rows);
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, width, height);
        for (int i = 0; i < c.length; i++) {
            if (c[i].chart != null) {
                // Charts are placed row by row: i % cols is the column and i / cols the row.
                // buildCharts always returns at least one chart, so cols is at least 1.
                c[i].chart.draw(g2, new Rectangle2D.Double((i % cols) * cw, (i / cols) * ch, cw, ch));
            }
        }
    }
// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="Events">
    /**
     * A click on an XY item selects the objects behind it (Ctrl adds them to the selection); a
     * click elsewhere clears the selection.
     */
    @Override
    public void chartMouseClicked(ChartMouseEvent event) {
        MouseEvent trigger = event.getTrigger();
        ResultModel model = getResultModel();
        if (trigger.getClickCount() == 1 && model != null) {
            trigger.consume();
            ChartEntity entity = event.getEntity();
            if (entity instanceof XYItemEntity) {
                XYItemEntity item = (XYItemEntity) entity;
                // With Ctrl held, the item's objects join the current selection instead of
                // replacing it.
                model.selectItem(getSources(item.getDataset(), item.getSeriesIndex(), item.getItem()), trigger.isControlDown());
            } else {
                model.selectItem(new Object[0]);
            }
        }
    }

    private static Object[] getSources(XYDataset dataset, int series, int item) {
        if (dataset instanceof XYSeriesCollection) {
            // Only items built as XYObjectItem or XYObjectIntervalDataItem carry sources. Any
            // other item selects nothing.
            XYDataItem d = ((XYSeriesCollection) dataset).getSeries(series).getDataItem(item);
            if (d instanceof XYObjectItem) {
                return ((XYObjectItem) d).getSources();
            }
        } else if (dataset instanceof XYIntervalSeriesCollection) {
            Object d = ((XYIntervalSeriesCollection) dataset).getSeries(series).getDataItem(item);
            if (d instanceof XYObjectIntervalDataItem) {
                return ((XYObjectIntervalDataItem) d).getSources();
            }
        }
        return new Object[0];
    }

    @Override
    public void chartMouseMoved(ChartMouseEvent event) {
    }

    @Override
    public void componentResized(ComponentEvent e) {
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentShown(ComponentEvent e) {
    }

    @Override
    public void componentHidden(ComponentEvent e) {
    }
// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="Chart types">
    /**
     * The id of a chart type: its class name without the "ResultChart_" prefix (XYCellDensityPlot).
     */
    public static String getChartId(Class chartClass) {
        // The prefix is anchored at the start: ResultChart_XYCellDensityPlot gives
        // "XYCellDensityPlot".
        return chartClass != null ? chartClass.getSimpleName().replaceFirst("^ResultChart_", "") : "";
    }

    /**
     * The chart type of an id, of a class name or of the type's name (FIELDS[0]); ResultChart
     * itself when none matches.
     */
    public static Class getChartClass(String name) {
        if (name != null) {
            for (Class c : CHART_CLASSES) {
                // Three spellings are accepted: the id, the full class name and the type's display
                // name FIELDS[0]. getStaticStrings always returns at least one FIELDS entry, so
                // [0] cannot fail.
                if (name.equals(getChartId(c)) || name.equals(c.getName()) || name.equals(getStaticStrings(c, "FIELDS")[0])) {
                    return c;
                }
            }
        }
        // ResultChart itself stands for "no match"; getResultChart tests for it before building
        // anything.
        return ResultChart.class;
    }

    public static ResultChartField[] getChartFields(int category) {
        ArrayList<ResultChartField> list = new ArrayList<ResultChartField>();
        for (Class c : CHART_CLASSES) {
            try {
                // CATEGORY is read from each listed class, so a type that does not declare its own
                // reports the inherited 0.
                if (c.getField("CATEGORY").getInt(null) == category) {
                    list.add(new ResultChartField(c));
                }
            } catch (NoSuchFieldException ex) {
                MJ.showError("ResultChart.getChartFields: " + ex);
            } catch (IllegalAccessException ex) {
                MJ.showError("ResultChart.getChartFields: " + ex);
            }
        }
        return list.toArray(new ResultChartField[0]);
    }

    /**
     * A new chart of the type id (see getChartClass; an empty id reads CHART of the parameters),
     * or null when the id names no chart type or the chart cannot be built.
     */
    public static ResultChart getResultChart(String id, Result result, Property parameters) {
        Property p = parameters != null ? parameters : new Property();
        Class c = getChartClass(id == null || id.isEmpty() ? p.getS("CHART", "") : id);
        // This rejects the "no match" result and any abstract type. A listed type must have a
        // public (Result, Property) constructor.
        if (c != ResultChart.class && !Modifier.isAbstract(c.getModifiers())) {
            try {
                Constructor ctor = c.getConstructor(Result.class, Property.class);
                return (ResultChart) ctor.newInstance(result, p);
            } catch (Exception ex) {
                MJ.showError("ResultChart.getResultChart: " + ex);
            }
        }
        return null;
    }

    public static String[] getLutTitle() {
        return LUT_TITLE.clone();
    }

    /**
     * n colours of palette COLOR_NAME[palette]: "Default" cycles JFreeChart's distinct colours,
     * "Rainbow" spreads the hues, the others run from light to dark or through the fire table.
     */
    public static Color[] getColors(int palette, int n) {
        Color[] colors = new Color[Math.max(0, n)];
        java.awt.Paint[] base = ChartColor.createDefaultPaintArray();
        Color[] fire = palette == 6 ? XYScaleSeriesCollection.getLutColors("fire") : null;
        for (int i = 0; i < colors.length; i++) {
            // f runs from 0 to 1 across the series, and a single series uses 0.5. For n = 3, f is
            // 0, 0.5 and 1, so dark is 220, 130 and 40.
            double f = n > 1 ? (double) i / (n - 1) : 0.5;
            int dark = (int) Math.round(220 - 180 * f);
            switch (palette) {
                case 1:
                    // The hue spans 0 to 0.8·(n−1)/n. It stops short of the full circle, so the
                    // first and last series do not share a hue.
                    colors[i] = Color.getHSBColor((float) (0.8 * i / Math.max(1, n)), 0.9f, 0.9f);
                    break;
                case 2:
                    colors[i] = new Color(dark, dark, dark);
                    break;
                case 3:
                    colors[i] = new Color(255, dark, dark);
                    break;
                case 4:
                    colors[i] = new Color(dark, 255, dark);
                    break;
                case 5:
                    colors[i] = new Color(dark, dark, 255);
                    break;
                case 6:
                    // The table index runs from 40 to 240; for example, f = 0.5 gives 140.
                    colors[i] = fire[(int) Math.round(40 + 200 * f)];
                    break;
                default:
                    // The default palette repeats by modulo once there are more series than base
                    // colours.
                    colors[i] = (Color) base[i % base.length];
            }
        }
        return colors;
    }

    static String[] getStaticStrings(Class c, String field) {
        try {
            Object o = c.getField(field).get(null);
            // An empty array counts as missing. FIELDS then falls back to {""}, so reading [0]
            // always succeeds.
            if (o instanceof String[] && ((String[]) o).length > 0) {
                return (String[]) o;
            }
        } catch (Exception ex) {
            // a type without the field keeps the default below
        }
        return field.equals("FIELDS") ? new String[]{""} : new String[0];
    }

    private static boolean[] getStaticBooleans(Class c, String field) {
        try {
            Object o = c.getField(field).get(null);
            if (o instanceof boolean[]) {
                return (boolean[]) o;
            }
        } catch (Exception ex) {
            // a type without the field has no defaults
        }
        return new boolean[0];
    }
// </editor-fold>
}
