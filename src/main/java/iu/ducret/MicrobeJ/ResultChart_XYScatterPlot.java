package iu.ducret.MicrobeJ;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.Serializable;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYPolygonAnnotation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Scatter or line chart of Y against X, one series per value of SERIE; every point keeps the
 * object it comes from. Polygons of an XYPolygonSeries are painted as areas in the series colour.
 */
public abstract class ResultChart_XYScatterPlot extends ResultChart implements Serializable {

    transient public XYSeriesCollection xyDataset;
    private static final long serialVersionUID = 1L;

    public ResultChart_XYScatterPlot(Result result, Property parameters) {
        super(result, parameters);
    }

    @Override
    public JFreeChart getChart(ResultData data, Object group) {
        // In multi-chart mode each chart gets a fresh dataset; otherwise the kept one is cleared
        // and refilled.
        xyDataset = getDataset(multiChart ? null : xyDataset, data, group);
        chart = ChartFactory.createXYLineChart(title, getLabelXAxis(), getLabelYAxis(), xyDataset, orientation, true, true, false);
        XYPlot plot = chart.getXYPlot();
        plot.setDomainPannable(true);
        plot.setRangePannable(true);
        // The "Line" and "Shape" checkboxes decide whether points are joined and whether they are
        // marked.
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(isActive("Line"), isActive("Shape"));
        plot.setRenderer(renderer);
        ColoredLabel[] labels = getSeries();
        for (int s = 0; s < xyDataset.getSeriesCount(); s++) {
            XYSeries serie = xyDataset.getSeries(s);
            if (serie instanceof XYPolygonSeries) {
                // There may be fewer labels than series; those without a label are drawn in gray.
                Color color = s < labels.length ? labels[s].getColor() : Color.GRAY;
                for (DoublePolygon polygon : ((XYPolygonSeries) serie).getPolygons()) {
                    renderer.addAnnotation(getPolygonAnnotation(polygon, color));
                }
            }
        }
        return chart;
    }

    /**
     * The polygon's own outline and fill; a missing outline is not drawn, and a missing or
     * transparent fill takes the series colour at a quarter opacity.
     */
    private static XYPolygonAnnotation getPolygonAnnotation(DoublePolygon polygon, Color seriesColor) {
        double[] coords = new double[polygon.npoints * 2];
        for (int i = 0; i < polygon.npoints; i++) {
            coords[2 * i] = polygon.xpoints[i];
            coords[2 * i + 1] = polygon.ypoints[i];
        }
        Color fill = polygon.getFillColor();
        if (fill == null || fill.getAlpha() == 0) {
            // Alpha 64 gives a quarter opacity.
            fill = new Color(seriesColor.getRed(), seriesColor.getGreen(), seriesColor.getBlue(), 64);
        }
        return new XYPolygonAnnotation(coords, new BasicStroke(1.0f), polygon.getColor(), fill);
    }

    /**
     * Clears and refills dataset (a new one when null) with the (X, Y) pairs of each series of one
     * group; rows missing X or Y, or whose values are not numbers, are left out.
     */
    public XYSeriesCollection getDataset(XYSeriesCollection dataset, ResultData data, Object group) {
        if (dataset != null) {
            dataset.removeAllSeries();
        } else {
            dataset = new XYSeriesCollection();
        }
        // Reset first, so null data reports a count of 0.
        setCount(0);
        if (data == null) {
            return dataset;
        }
        int n = 0;
        for (Object key : data.series()) {
            XYSeries s = new XYSeries(data.getSeriesHeading(key), false);
            Object[] x = data.getO(0, key, group);
            Object[] y = data.getO(1, key, group);
            Object[] p = data.getP(key, group);
            // Only rows present in both X and Y are paired.
            for (int j = 0; j < x.length && j < y.length; j++) {
                double vx = x[j] != null ? Property.toDouble(x[j]) : Double.NaN;
                double vy = y[j] != null ? Property.toDouble(y[j]) : Double.NaN;
                if (!Double.isNaN(vx) && !Double.isNaN(vy)) {
                    // The source object is null when there are fewer objects than rows.
                    s.add(new XYObjectItem(vx, vy, j < p.length ? p[j] : null));
                    n++;
                }
            }
            // Empty series are still added, so series indexes match the SERIE labels.
            dataset.addSeries(s);
        }
        setCount(n);
        return dataset;
    }
}
