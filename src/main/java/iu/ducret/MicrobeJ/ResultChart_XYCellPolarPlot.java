package iu.ducret.MicrobeJ;

import ij.process.FloatProcessor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.annotations.XYPolygonAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.PaintScale;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.data.xy.DefaultXYZDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleEdge;

/**
 * Places the polar coordinates (PolarCoordinateValue: angle a, position p along the cell, ratio r
 * to the local radius) of the X column on the mean cell shape of all of them, and paints how they
 * spread over a grid of GRID_SIZE cells across the cell width: mode 1 (density) smooths the counts
 * with a Gaussian of one cell, mode 2 (heat map) shows the counts, as fractions of all points
 * with "Normalize". Contour draws the mean cell outline, Shape the points, Line the cell axis.
 */
public abstract class ResultChart_XYCellPolarPlot extends ResultChart implements Serializable {

    /**
     * Mode 1 draws the smoothed density; every other mode draws the plain counts as a heat map.
     */
    private static final int DENSITY = 1;
    /**
     * Number of grid cells across the full width, from -bounds[0] to bounds[0]; the rows use the
     * same square cell size, so their number follows from the cell length.
     */
    private static final int GRID_SIZE = 20;
    private final int mode;
    private static final long serialVersionUID = 1L;

    public ResultChart_XYCellPolarPlot(Result result, Property parameters, int mode) {
        super(result, parameters);
        this.mode = mode;
    }

    /**
     * The points of the group in the frame of the mean cell: {x, y} per point, with the mean
     * shape in shape[0] (null when the group holds no polar coordinate).
     */
    private double[][] getPoints(ResultData data, Object group, ContourShape[] shape) {
        // Without data there are no values, so the shape below stays null and the chart has no
        // points.
        Object[] values = data != null ? data.getO(0, ResultData.ALL, group) : new Object[0];
        ArrayList<PolarCoordinateValue> polar = new ArrayList<PolarCoordinateValue>();
        ArrayList<ContourShape> shapes = new ArrayList<ContourShape>();
        for (Object o : values) {
            if (o instanceof PolarCoordinateValue) {
                PolarCoordinateValue v = (PolarCoordinateValue) o;
                polar.add(v);
                if (v.getShape() != null) {
                    shapes.add(v.getShape());
                }
            }
        }
        // The mean shape is built only from the values that carry a shape, but every polar value
        // of the group is then placed on it.
        shape[0] = shapes.isEmpty() ? null : ContourShape.getContourStat(1, shapes.toArray(new ContourShape[0]));
        if (shape[0] == null) {
            // Two empty rows, so callers can still read xy[0].length as 0.
            return new double[2][0];
        }
        int n = polar.size();
        double[] a = new double[n], p = new double[n], r = new double[n], in = new double[n];
        for (int i = 0; i < n; i++) {
            a[i] = Property.toDouble(polar.get(i).get("a"));
            p[i] = Property.toDouble(polar.get(i).get("p"));
            r[i] = Property.toDouble(polar.get(i).get("r"));
            in[i] = Double.NaN;
        }
        FloatPoint[] points = shape[0].getPolarCoord(a, p, r, in, false, false);
        double[][] xy = new double[2][points.length];
        for (int i = 0; i < points.length; i++) {
            xy[0][i] = points[i].x;
            xy[1][i] = points[i].y;
        }
        return xy;
    }

    /**
     * Counts per grid cell: grid[0] the cell centres x, grid[1] y, grid[2] the value; cells
     * without value are left out. bounds are {xmax, ymin, ymax, cell size}.
     */
    private double[][] getGrid(double[][] xy, double[] bounds) {
        double size = bounds[3];
        // Example: bounds {1, -2, 2, 0.1} give a grid of 20 by 40 cells.
        int nx = (int) Math.ceil(2 * bounds[0] / size), ny = (int) Math.ceil((bounds[2] - bounds[1]) / size);
        // At least one cell each way, so a zero or negative extent still gives a valid processor.
        FloatProcessor count = new FloatProcessor(Math.max(1, nx), Math.max(1, ny));
        for (int i = 0; i < xy[0].length; i++) {
            // Points beyond the margin are dropped by the test below, not clamped into the edge
            // cells.
            int gx = (int) Math.floor((xy[0][i] + bounds[0]) / size), gy = (int) Math.floor((xy[1][i] - bounds[1]) / size);
            if (gx >= 0 && gx < count.getWidth() && gy >= 0 && gy < count.getHeight()) {
                count.setf(gx, gy, count.getf(gx, gy) + 1);
            }
        }
        if (mode == DENSITY) {
            // The smoothing spreads each count over the neighbouring cells; "Normalize" is not
            // applied in this mode.
            count.blurGaussian(1.0);
        } else if (isActive("Normalize") && xy[0].length > 0) {
            // Divides by all points, including any that fell outside the grid, so the fractions
            // may sum to less than 1.
            count.multiply(1.0 / xy[0].length);
        }
        // Taken after smoothing or normalising, so the 1 % threshold below is relative to the
        // values that are shown.
        double max = count.getStatistics().max;
        ArrayList<double[]> cells = new ArrayList<double[]>();
        for (int gx = 0; gx < count.getWidth(); gx++) {
            for (int gy = 0; gy < count.getHeight(); gy++) {
                double v = count.getf(gx, gy);
                // the faint tail of the smoothing is left blank like empty cells
                if (v > 0 && v >= max * 0.01) {
                    // Cell centre: with bounds[0] = 1 and a size of 0.1, column 0 sits at x =
                    // -0.95.
                    cells.add(new double[]{-bounds[0] + (gx + 0.5) * size, bounds[1] + (gy + 0.5) * size, v});
                }
            }
        }
        double[][] grid = new double[3][cells.size()];
        for (int i = 0; i < cells.size(); i++) {
            for (int k = 0; k < 3; k++) {
                grid[k][i] = cells.get(i)[k];
            }
        }
        return grid;
    }

    @Override
    public JFreeChart getChart(ResultData data, Object group) {
        ContourShape[] shape = new ContourShape[1];
        double[][] xy = getPoints(data, group, shape);
        setCount(xy[0].length);
        DoublePolygon half = shape[0] != null ? shape[0].getCellPolygon() : null;
        // Without a shape, the frame defaults to a square from -1 to 1.
        double xmax = 1, ymin = -1, ymax = 1;
        if (half != null && half.npoints > 0) {
            xmax = 0;
            ymin = Double.MAX_VALUE;
            ymax = -Double.MAX_VALUE;
            for (int i = 0; i < half.npoints; i++) {
                // The half outline lies on one side only, so its largest |x| gives the half width
                // of the symmetric frame.
                xmax = Math.max(xmax, Math.abs(half.xpoints[i]));
                ymin = Math.min(ymin, half.ypoints[i]);
                ymax = Math.max(ymax, half.ypoints[i]);
            }
        }
        // The margin is 10 % of the larger of the half width and half length. Example: xmax 0.5
        // and y from -2 to 2 give a margin of 0.2, so bounds are {0.7, -2.2, 2.2, 0.07}.
        double margin = 0.1 * Math.max(xmax, 0.5 * (ymax - ymin));
        double[] bounds = {xmax + margin, ymin - margin, ymax + margin, 2 * (xmax + margin) / GRID_SIZE};
        double[][] grid = getGrid(xy, bounds);
        double max = 0;
        for (double v : grid[2]) {
            max = Math.max(max, v);
        }
        // The colour range only widens: it always includes 0 and this chart's top value, and keeps
        // any wider range already set.
        rScale.min = Double.isNaN(rScale.min) ? 0 : Math.min(rScale.min, 0);
        rScale.max = Double.isNaN(rScale.max) ? max : Math.max(rScale.max, max);
        // When min and max are equal (an empty grid), the top is raised to min + 1 so the paint
        // scale still has a span.
        PaintScale scale = new XYScaleSeriesCollection.ScalePaint(rScale.min, rScale.max > rScale.min ? rScale.max : rScale.min + 1, XYScaleSeriesCollection.getLutColors(getLut()));

        DefaultXYZDataset density = new DefaultXYZDataset();
        density.addSeries(mode == DENSITY ? "Density" : "Count", grid);
        XYBlockRenderer blocks = new XYBlockRenderer();
        // Blocks are the size of one grid cell and are drawn on the cell centres computed by
        // getGrid.
        blocks.setBlockWidth(bounds[3]);
        blocks.setBlockHeight(bounds[3]);
        blocks.setPaintScale(scale);
        NumberAxis xAxis = new NumberAxis("x");
        NumberAxis yAxis = new NumberAxis("y");
        XYPlot plot = new XYPlot(density, xAxis, yAxis, blocks);
        plot.setOrientation(orientation);
        if (half != null && isActive("Contour")) {
            // Black shows on the density background; white shows on the heat map, which lies on
            // black.
            blocks.addAnnotation(getContourAnnotation(half, mode == DENSITY ? Color.BLACK : Color.WHITE));
        }
        if (isActive("Line")) {
            // A vertical segment on x = 0, centred on 0, as long as the shape's short length; it
            // has zero length when there is no shape.
            blocks.addAnnotation(new XYLineAnnotation(0, -shape0Length(shape[0]) / 2, 0, shape0Length(shape[0]) / 2, new BasicStroke(1.0f), Color.GRAY));
        }
        if (isActive("Shape")) {
            XYSeries points = new XYSeries("Points", false);
            for (int i = 0; i < xy[0].length; i++) {
                points.add(xy[0][i], xy[1][i]);
            }
            plot.setDataset(1, new XYSeriesCollection(points));
            XYLineAndShapeRenderer r = new XYLineAndShapeRenderer(false, true);
            r.setSeriesShape(0, new java.awt.geom.Ellipse2D.Double(-1.5, -1.5, 3, 3));
            r.setSeriesPaint(0, Color.DARK_GRAY);
            plot.setRenderer(1, r);
            // Dataset 1 (the points) is drawn after the blocks, so it lies on top.
            plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
        }
        chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
        // The view is fixed to the grid bounds, whatever the data range.
        setRangeDataset(plot, new Range(-bounds[0], bounds[0]), new Range(bounds[1], bounds[2]));
        PaintScaleLegend legend = new PaintScaleLegend(scale, new NumberAxis(""));
        legend.setPosition(RectangleEdge.RIGHT);
        legend.setStripWidth(10);
        legend.setAxisOffset(4);
        chart.addSubtitle(legend);
        return chart;
    }

    /**
     * The heat map lies on black unless a background colour is set, so that its top count (white
     * in Fire or Grays) shows.
     */
    @Override
    public Color getColor(String key, Color defaultColor) {
        return super.getColor(key, mode != DENSITY && "BACKGROUND_COLOR".equals(key) ? Color.BLACK : defaultColor);
    }

    private static double shape0Length(ContourShape shape) {
        return shape != null ? shape.getShortLength() : 0;
    }

    /**
     * The whole outline: the half cell (x >= 0) and its mirror image.
     */
    private static XYPolygonAnnotation getContourAnnotation(DoublePolygon half, Color color) {
        int n = half.npoints;
        double[] coords = new double[4 * n];
        for (int i = 0; i < n; i++) {
            coords[2 * i] = half.xpoints[i];
            coords[2 * i + 1] = half.ypoints[i];
            // The mirror points are written in reverse order, so the polygon runs down one side
            // and back up the other. Example: with n = 3, the half points fill slots 0..2 and
            // their mirrors fill slots 5, 4, 3.
            coords[2 * (2 * n - 1 - i)] = -half.xpoints[i];
            coords[2 * (2 * n - 1 - i) + 1] = half.ypoints[i];
        }
        return new XYPolygonAnnotation(coords, new BasicStroke(1.5f), color, null);
    }
}
