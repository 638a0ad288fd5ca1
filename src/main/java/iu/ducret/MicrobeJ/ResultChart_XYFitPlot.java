package iu.ducret.MicrobeJ;

import ij.measure.CurveFitter;

import java.awt.BasicStroke;
import java.io.Serializable;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Scatter of Y against X with, for each series, the curve of the fit chosen in FIT (an index in
 * FIT_NAME, 0 for none) fitted by ImageJ's CurveFitter and drawn over the range of the series.
 */
public class ResultChart_XYFitPlot extends ResultChart_XYScatterPlot implements Serializable {

    public static final String[] FIT_NAME = Fit.FIT_NAME;
    public static String[] FIELDS = {"XYFit", "X axis", "Y axis", "", "Series", "Grid", "Criteria", "Legend", "Colors", "", "", "Fit"};
    public static String[] CHECKBOXES = {"Shape", "Line"};
    public static boolean[] CHECKBOXES_DEFAULT = {true, false};
    public static String ICON = "XYStat_icon";
    /**
     * STEPS segments, so each curve has STEPS + 1 samples.
     */
    private static final int STEPS = 100;
    private static final long serialVersionUID = 1L;

    public ResultChart_XYFitPlot(Result result, Property parameters) {
        super(result, parameters);
    }

    @Override
    public ResultChart duplicate() {
        return new ResultChart_XYFitPlot(result, parameters);
    }

    @Override
    public JFreeChart getChart(ResultData data, Object group) {
        JFreeChart jf = super.getChart(data, group);
        int fit = parameters.getI("FIT", 0);
        // 0 or an index outside FIT_NAME means no curve is drawn at all.
        if (fit > 0 && fit < FIT_NAME.length) {
            XYSeriesCollection curves = new XYSeriesCollection();
            for (int s = 0; s < xyDataset.getSeriesCount(); s++) {
                // One curve per data series, in the same order, so curve s shares index s with its
                // series when colours are applied.
                curves.addSeries(getFitCurve(xyDataset.getSeries(s), fit));
            }
            XYPlot plot = jf.getXYPlot();
            plot.setDataset(1, curves);
            plot.setRenderer(1, new XYLineAndShapeRenderer(true, false));
        }
        return jf;
    }

    /**
     * The fitted curve of the points of serie, sampled at STEPS + 1 points from its lowest to its
     * highest x; empty when there are fewer than 3 points or the fit fails.
     */
    private static XYSeries getFitCurve(XYSeries serie, int fit) {
        XYSeries curve = new XYSeries(serie.getKey() + " fit", false);
        int n = serie.getItemCount();
        // With fewer than 3 points the curve stays empty, but it is still added so the indexes
        // stay aligned.
        if (n > 2) {
            double[] x = new double[n], y = new double[n];
            for (int i = 0; i < n; i++) {
                x[i] = serie.getX(i).doubleValue();
                y[i] = serie.getY(i).doubleValue();
            }
            CurveFitter fitter = Fit.getFitter(x, y, fit);
            if (fitter != null) {
                double min = serie.getMinX(), max = serie.getMaxX();
                for (int i = 0; i <= STEPS; i++) {
                    // Example: x from 0 to 10 gives samples at 0, 0.1, ..., 10.
                    double v = min + (max - min) * i / STEPS;
                    double f = fitter.f(v);
                    // Points where the fitted function is undefined are skipped rather than drawn.
                    if (!Double.isNaN(f) && !Double.isInfinite(f)) {
                        curve.add(v, f);
                    }
                }
            }
        }
        return curve;
    }

    /**
     * The curves take the colours of their series and stay out of the legend.
     */
    @Override
    public void updateSeriesColor(JFreeChart chart) {
        super.updateSeriesColor(chart);
        XYItemRenderer renderer = chart != null ? chart.getXYPlot().getRenderer(1) : null;
        if (renderer != null) {
            for (ColoredLabel s : getSeries()) {
                // Inactive series keep their curve but paint it transparent, so the indexes do not
                // shift.
                renderer.setSeriesPaint(s.getIndex(), s.isActive() ? s.getColor() : MJ.TRANSPARENT);
                renderer.setSeriesStroke(s.getIndex(), new BasicStroke(1.5f));
                renderer.setSeriesVisibleInLegend(s.getIndex(), false);
            }
        }
    }
}
