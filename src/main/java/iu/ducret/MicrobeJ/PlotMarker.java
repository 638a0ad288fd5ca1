package iu.ducret.MicrobeJ;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.Serializable;

import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.Layer;

/**
 * A straight line drawn across an XY plot at a fixed value: axis 0 marks a domain value
 * (vertical line), 1 a range value (horizontal line), 2 both (a cross through the point
 * value,value). layer 0 draws it behind the data, any other value in front.
 */
public class PlotMarker implements Serializable {

    private final int axis;
    private final int layer;
    private final double value;
    private final Color color;
    private static final long serialVersionUID = 1L;

    public PlotMarker(int axis, int layer, double value, Color color) {
        this.axis = axis;
        this.layer = layer;
        this.value = value;
        this.color = color;
    }

    public void addTo(XYPlot plot) {
        // Only layer 0 draws behind the data; every other value draws in front.
        Layer l = layer == 0 ? Layer.BACKGROUND : Layer.FOREGROUND;
        // Axis 2 passes both tests and adds two markers; any axis other than 0, 1 or 2 adds
        // nothing.
        if (axis == 0 || axis == 2) {
            // Each call adds new markers, so calling addTo twice on one plot draws the line twice.
            plot.addDomainMarker(new ValueMarker(value, color, new BasicStroke(1.0f)), l);
        }
        if (axis == 1 || axis == 2) {
            plot.addRangeMarker(new ValueMarker(value, color, new BasicStroke(1.0f)), l);
        }
    }
}
