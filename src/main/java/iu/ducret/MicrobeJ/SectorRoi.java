package iu.ducret.MicrobeJ;

import ij.gui.PolygonRoi;
import ij.process.FloatPolygon;

/**
 * A circular sector (pie slice): apex at (x, y), radius r, centred on the direction angle
 * (radians, image coordinates) and opening aperture radians. Its axis, used as the stem of the
 * contour, runs from the apex to the middle of the arc.
 */
public class SectorRoi extends PolygonRoi {

    private static final long serialVersionUID = 1L;

    public SectorRoi(double x, double y, double r, double angle, double aperture) {
        super(getOutline(x, y, r, angle, aperture), POLYGON);
    }

    /** Apex, then an odd number of arc points, so the middle of the arc is a vertex. */
    private static FloatPolygon getOutline(double x, double y, double r, double angle, double aperture) {
        FloatPolygon p = new FloatPolygon();
        p.addPoint(x, y);
        // Steps per half arc are ceil(|aperture| * r / 4), so segments are about 2 pixels long.
        // For example, r = 20 and aperture π/2 give 8 steps, i.e. 17 arc points.
        int half = Math.max(1, (int) Math.ceil(Math.abs(aperture) * r / 4));
        for (int i = -half; i <= half; i++) {
            double a = angle + aperture / 2 * i / half;
            p.addPoint(x + r * Math.cos(a), y + r * Math.sin(a));
        }
        return p;
    }

    /** The axis from the apex to the middle of the arc, in image coordinates. */
    public FloatPolygon getAxis() {
        FloatPolygon p = getFloatPolygon();
        FloatPolygon axis = new FloatPolygon();
        // Skips the apex, then half of the arc points: the point at the central direction.
        int mid = 1 + (p.npoints - 1) / 2;
        axis.addPoint(p.xpoints[0], p.ypoints[0]);
        axis.addPoint(p.xpoints[mid], p.ypoints[mid]);
        return axis;
    }
}
