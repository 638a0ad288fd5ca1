/*
 * Paints a dataset's z values as filled cells on an XY plot. For each series it first finds the
 * profile width from the largest getCoordY and derives the cell height in data units. It then maps
 * each cell's corners through the plot's axes to screen space and fills the cell with the
 * dataset's colour for z. Items for which the dataset gives no colour are skipped, and the
 * caller's paint is restored at the end.
 */
package iu.ducret.MicrobeJ;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.annotations.AbstractXYAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.ui.RectangleEdge;

/**
 * Paints the profiles of an XYScaleSeriesCollection as a heat map: item (x, y, z) of pixel k is a
 * cell one unit wide, from x to x + 1, and one pixel high around y, where a profile of w pixels
 * spans -1..1 in steps of 2 / (w - 1). The cell is filled with the colour of z.
 */
public class XYProfileAnnotation extends AbstractXYAnnotation {

    private final XYScaleSeriesCollection dataset;
    private static final long serialVersionUID = 1L;

    public XYProfileAnnotation(XYScaleSeriesCollection dataset) {
        this.dataset = dataset;
    }

    @Override
    public void draw(Graphics2D g2, XYPlot plot, Rectangle2D dataArea, ValueAxis domainAxis, ValueAxis rangeAxis, int rendererIndex, PlotRenderingInfo info) {
        boolean vertical = plot.getOrientation() == PlotOrientation.VERTICAL;
        RectangleEdge domainEdge = plot.getDomainAxisEdge();
        RectangleEdge rangeEdge = plot.getRangeAxisEdge();
        Paint saved = g2.getPaint();
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries serie = dataset.getSeries(s);
            int width = 0;
            for (int i = 0; i < serie.getItemCount(); i++) {
                XYDataItem item = serie.getDataItem(i);
                if (item instanceof XYZObjectItem) {
                    // The width is the largest coordY plus one, and an item whose coordY was never
                    // set (-1) adds nothing. For example, coords 0..4 give a width of 5.
                    width = Math.max(width, ((XYZObjectItem) item).getCoordY() + 1);
                }
            }
            // A width of 5 gives dy = 2 / 4 = 0.5, so each cell spans y ± 0.25. A single pixel, or
            // no coordinate set, falls back to a height of 2.
            double dy = width > 1 ? 2.0 / (width - 1) : 2.0;
            for (int i = 0; i < serie.getItemCount(); i++) {
                XYDataItem item = serie.getDataItem(i);
                if (item instanceof XYZObjectItem) {
                    // getPaint gives null for a NaN z or for unusable bounds, and those items are
                    // not drawn.
                    Paint p = dataset.getPaint(((XYZObjectItem) item).getZValue());
                    if (p != null) {
                        double x0 = domainAxis.valueToJava2D(item.getXValue(), dataArea, domainEdge);
                        double x1 = domainAxis.valueToJava2D(item.getXValue() + 1, dataArea, domainEdge);
                        double y0 = rangeAxis.valueToJava2D(item.getYValue() - dy / 2, dataArea, rangeEdge);
                        double y1 = rangeAxis.valueToJava2D(item.getYValue() + dy / 2, dataArea, rangeEdge);
                        // An axis may be inverted, so the corners are sorted to give the rectangle
                        // a positive width and height.
                        double a0 = Math.min(x0, x1), a1 = Math.max(x0, x1);
                        double b0 = Math.min(y0, y1), b1 = Math.max(y0, y1);
                        // In horizontal orientation the domain runs along the screen's y and the
                        // range along its x, so the two spans swap places.
                        Rectangle2D cell = vertical
                                ? new Rectangle2D.Double(a0, b0, a1 - a0, b1 - b0)
                                : new Rectangle2D.Double(b0, a0, b1 - b0, a1 - a0);
                        g2.setPaint(p);
                        g2.fill(cell);
                    }
                }
            }
        }
        // Puts back the paint that was set before drawing, since each cell changed it.
        g2.setPaint(saved);
    }
}
