package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.io.Serializable;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYIntervalSeries;
import org.jfree.data.xy.XYIntervalSeriesCollection;

/**
 * Scatter of Y against X with the histogram of X along the bottom and the histogram of Y along
 * the left of the same plot, one series per value of SERIE; the bins (OPTION_1, "bin#") are
 * shared by all series and drawn side by side. The bars take at most a quarter of the plot.
 */
public class ResultChart_XYHistoPlot extends ResultChart_XYScatterPlot implements Serializable {

    public static String[] FIELDS = {"XYHisto", "X axis", "Y axis", "", "Series", "Grid", "Criteria", "Legend", "Colors"};
    public static String[] CHECKBOXES = {"Shape", "Line"};
    public static boolean[] CHECKBOXES_DEFAULT = {true, false};
    public static String[] OPTIONS = {"bin#"};
    public static String[] OPTIONS_DEFAULT = {"10"};
    public static String ICON = "Histo_icon";
    private static final long serialVersionUID = 1L;

    public ResultChart_XYHistoPlot(Result result, Property parameters) {
        super(result, parameters);
    }

    @Override
    public ResultChart duplicate() {
        return new ResultChart_XYHistoPlot(result, parameters);
    }

    @Override
    public JFreeChart getChart(ResultData data, Object group) {
        JFreeChart jf = super.getChart(data, group);
        XYPlot plot = jf.getXYPlot();
        // At least one bin, with 10 passed as the default.
        int nbBin = Math.max(1, ResultData.getBin(getOption(1), 10));
        XYIntervalSeriesCollection[] histo = getHistograms(data, group, nbBin);
        for (int axis = 0; axis < 2; axis++) {
            NumberAxis count = new NumberAxis("Count");
            // scaled so that the highest bar reaches a quarter of the plot
            count.setRange(0, Math.max(1, getMaxCount(histo[axis], axis == 0)) * 4);
            count.setVisible(false);
            XYBarRenderer bars = new XYBarRenderer();
            bars.setBarPainter(new StandardXYBarPainter());
            bars.setShadowVisible(false);
            // Bars span their y interval, so the lying Y bars cover a..b instead of starting at 0.
            bars.setUseYInterval(true);
            plot.setDataset(axis + 1, histo[axis]);
            plot.setRenderer(axis + 1, bars);
            if (axis == 0) {
                // The X histogram (dataset 1) counts on a second range axis; the Y histogram
                // (dataset 2) counts on a second domain axis, below.
                plot.setRangeAxis(1, count);
                plot.mapDatasetToRangeAxis(1, 1);
            } else {
                plot.setDomainAxis(1, count);
                plot.mapDatasetToDomainAxis(2, 1);
            }
        }
        // the points are drawn over the bars
        plot.setDatasetRenderingOrder(DatasetRenderingOrder.REVERSE);
        return jf;
    }

    /**
     * The histograms of X (bars standing on the X axis) and of Y (bars lying on the Y axis) of
     * each series, over the bins of the whole group, as intervals: for X a bin [a;b[ with c
     * values is x a..b, y 0..c; for Y it is x 0..c, y a..b. Series share each bin side by side.
     */
    XYIntervalSeriesCollection[] getHistograms(ResultData data, Object group, int nbBin) {
        XYIntervalSeriesCollection[] histo = {new XYIntervalSeriesCollection(), new XYIntervalSeriesCollection()};
        if (data == null) {
            return histo;
        }
        Object[] keys = data.series();
        for (int axis = 0; axis < 2; axis++) {
            // The bounds come from all series of the group, so every series is binned over the
            // same range.
            double[] all = Geometry.removeNullValues(data.getD(axis, ResultData.ALL, group));
            if (all.length == 0) {
                continue;
            }
            double min = Geometry.min(all), max = Geometry.max(all);
            // When all values are equal, the range is widened by 0.5 on each side: all values of 3
            // give bins over 2.5..3.5.
            if (max <= min) {
                min -= 0.5;
                max += 0.5;
            }
            SideBySideHistogramDataset bins = new SideBySideHistogramDataset();
            for (Object key : keys) {
                bins.addSeries(data.getSeriesHeading(key), Geometry.removeNullValues(data.getD(axis, key, group)), nbBin, min, max);
            }
            for (int s = 0; s < bins.getSeriesCount(); s++) {
                XYIntervalSeries serie = new XYIntervalSeries(bins.getSeriesKey(s));
                for (int i = 0; i < bins.getItemCount(s); i++) {
                    double c = bins.getYValue(s, i);
                    double a = bins.getStartXValue(s, i), b = bins.getEndXValue(s, i), m = (a + b) / 2;
                    if (axis == 0) {
                        serie.add(m, a, b, c, 0, c);
                    } else {
                        serie.add(c, 0, c, m, a, b);
                    }
                }
                histo[axis].addSeries(serie);
            }
        }
        return histo;
    }

    private static double getMaxCount(XYIntervalSeriesCollection histo, boolean countOnY) {
        double max = 0;
        for (int s = 0; s < histo.getSeriesCount(); s++) {
            for (int i = 0; i < histo.getItemCount(s); i++) {
                // In the Y histogram the count is stored on x.
                max = Math.max(max, countOnY ? histo.getYValue(s, i) : histo.getXValue(s, i));
            }
        }
        return max;
    }

    /**
     * The bars take the series colours, half transparent.
     */
    @Override
    public void updateSeriesColor(JFreeChart chart) {
        super.updateSeriesColor(chart);
        if (chart != null) {
            XYPlot plot = chart.getXYPlot();
            for (ColoredLabel s : getSeries()) {
                Color c = s.getColor();
                // Renderers 1 and 2 draw the X and Y histograms.
                for (int r = 1; r <= 2; r++) {
                    XYItemRenderer renderer = plot.getRenderer(r);
                    if (renderer != null) {
                        // Alpha 128 lets the bars of different series and the points show through
                        // each other.
                        renderer.setSeriesPaint(s.getIndex(), s.isActive() ? new Color(c.getRed(), c.getGreen(), c.getBlue(), 128) : MJ.TRANSPARENT);
                        renderer.setSeriesVisibleInLegend(s.getIndex(), false);
                    }
                }
            }
        }
    }
}
