package iu.ducret.MicrobeJ;

import java.util.ArrayList;

import org.jfree.data.xy.XYSeries;

/**
 * An XY series that also carries closed polygons (e.g. a band between two contours), which the
 * scatter chart paints as areas in the series colour.
 */
public class XYPolygonSeries extends XYSeries {

    private final ArrayList<DoublePolygon> polygons = new ArrayList<DoublePolygon>();
    private static final long serialVersionUID = 1L;

    public XYPolygonSeries(Comparable key, boolean autoSort) {
        super(key, autoSort);
    }

    public void addPolygon(DoublePolygon polygon) {
        polygons.add(polygon);
        // Notifies listeners so the chart repaints with the new polygon, as adding an XY item
        // would.
        fireSeriesChanged();
    }

    public DoublePolygon[] getPolygons() {
        // A fresh array on each call, so changing it leaves the series untouched.
        return polygons.toArray(new DoublePolygon[0]);
    }
}
