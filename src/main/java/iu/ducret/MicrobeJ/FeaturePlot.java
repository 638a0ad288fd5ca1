package iu.ducret.MicrobeJ;

import java.awt.BasicStroke;
import java.awt.Color;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * The profile a feature search ran on (Septum, Patch), plotted along the relative position of the
 * axis (0 to 1), with the threshold and position ranges shaded and the found features marked.
 */
public class FeaturePlot extends JFreeChart {

    private static final long serialVersionUID = 1L;

    /**
     * @param axis the axis polygon the profile was sampled on (the plot uses relative positions,
     *             so it is not drawn)
     */
    public FeaturePlot(String title, String xLabel, String yLabel, double[] profile, DoublePolygon axis, Range threshold, Range position) {
        // false: no legend.
        super(title, JFreeChart.DEFAULT_TITLE_FONT, createPlot(xLabel, yLabel, profile), false);
        XYPlot plot = getXYPlot();
        // Shaded only with a lower bound. The band is clipped to the profile's minimum and maximum
        // so it stays within the data.
        if (threshold != null && threshold.isNotMax() && threshold.min > -Double.MAX_VALUE) {
            plot.addRangeMarker(new IntervalMarker(Math.max(threshold.min, Geometry.min(profile)),
                    Math.min(threshold.max, Geometry.max(profile)), new Color(0, 255, 0, 40)));
        }
        if (position != null && position.isNotMax()) {
            // The top is capped at 1 to stay on the 0 to 1 axis.
            plot.addDomainMarker(new IntervalMarker(position.min, Math.min(position.max, 1), new Color(0, 0, 255, 30)));
        }
    }

    private static XYPlot createPlot(String xLabel, String yLabel, double[] profile) {
        XYSeries series = new XYSeries("profile");
        for (int i = 0; i < profile.length; i++) {
            // x = i / (n - 1). For example, 5 samples give 0, 0.25, 0.5, 0.75 and 1. A single
            // sample sits at 0.
            series.add(profile.length > 1 ? (double) i / (profile.length - 1) : 0, profile[i]);
        }
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
        renderer.setSeriesPaint(0, Color.black);
        NumberAxis x = new NumberAxis(xLabel);
        // Fixed to 0 to 1, the span of relative positions.
        x.setRange(0, 1);
        NumberAxis y = new NumberAxis(yLabel);
        // Zero is not forced into the y range, so small variations of the profile stay visible.
        y.setAutoRangeIncludesZero(false);
        return new XYPlot(new XYSeriesCollection(series), x, y, renderer);
    }

    /**
     * Names the particle (cell) the profile belongs to.
     */
    public void setParent(Boundary parent) {
        if (parent != null) {
            addSubtitle(new TextTitle(parent.getTitle() + " " + parent.getName()));
        }
    }

    /**
     * One segment per feature, from (xStart, yStart) to (xEnd, yEnd).
     */
    public void addArrows(double[] xStart, double[] yStart, double[] xEnd, double[] yEnd, Color color) {
        XYPlot plot = getXYPlot();
        // All four arrays need at least xStart.length entries.
        for (int i = 0; i < xStart.length; i++) {
            plot.addAnnotation(new XYLineAnnotation(xStart[i], yStart[i], xEnd[i], yEnd[i], new BasicStroke(2f), color));
        }
    }
}
