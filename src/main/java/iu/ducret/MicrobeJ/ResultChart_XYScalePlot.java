package iu.ducret.MicrobeJ;

import java.io.Serializable;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.ui.RectangleEdge;

/**
 * XY chart whose points carry a third value painted through the lookup table SCALE_LUT, with the
 * colour bar of that table beside the plot. Subclasses fill the XYScaleSeriesCollection.
 */
public abstract class ResultChart_XYScalePlot extends ResultChart implements Serializable {

    transient public XYScaleSeriesCollection xyScaleDataset;
    private static final long serialVersionUID = 1L;

    public ResultChart_XYScalePlot(Result result, Property parameters) {
        super(result, parameters);
    }

    /**
     * A new empty collection painted with the chart's lookup table.
     */
    public XYScaleSeriesCollection getDataset() {
        return new XYScaleSeriesCollection(getLut());
    }

    /**
     * Clears and refills dataset (a new one when null) from the data of one group, and sets its
     * colour bounds.
     */
    public abstract XYScaleSeriesCollection getDataset(XYScaleSeriesCollection dataset, ResultData data, Object group);

    @Override
    public JFreeChart getChart(ResultData data, Object group) {
        // In multi-chart mode each chart gets a fresh dataset instead of sharing the one kept in
        // the field.
        xyScaleDataset = getDataset(multiChart ? null : xyScaleDataset, data, group);
        chart = ChartFactory.createScatterPlot(title, getLabelXAxis(), getLabelYAxis(), xyScaleDataset, orientation, true, true, false);
        chart.getXYPlot().setDomainPannable(true);
        chart.getXYPlot().setRangePannable(true);
        // the colour bar is labelled with the Z column only for types whose third field is a Z axis
        String[] fields = getStaticStrings(getClass(), "FIELDS");
        // The length test guards types whose FIELDS array has no fourth entry.
        NumberAxis scaleAxis = new NumberAxis(fields.length > 3 && "Z axis".equals(fields[3]) ? getLabelAxis(2) : "");
        PaintScaleLegend scale = new PaintScaleLegend(xyScaleDataset.getPaintScale(), scaleAxis);
        scale.setPosition(RectangleEdge.RIGHT);
        scale.setStripWidth(10);
        scale.setAxisOffset(4);
        chart.addSubtitle(scale);
        return chart;
    }
}
