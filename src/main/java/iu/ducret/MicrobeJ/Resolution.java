/*
 * Stores either a point spacing or a point count and applies it to DoublePolygons through
 * interpolation, spline fitting or simplification. A positive spacing takes priority, and a count
 * is used only when the spacing is 0.
 */
package iu.ducret.MicrobeJ;

import java.io.Serializable;

public class Resolution implements Serializable {
    
    public double resolution;
    public int size;
    
    public Resolution(double resolution) {
        // A negative value is read as a point count, truncated: -50.7 gives size 50 with
        // resolution 0.
        if (resolution < 0.0) {
            this.resolution = 0;
            size = (int) Math.abs(resolution);
        } else {
            this.resolution = resolution;
            size = 0;
        }
    }
    
    /**
     * Falls back to the polygon's own interval when no spacing is set, and to NaN when the polygon
     * is also null.
     */
    private double getResolution(DoublePolygon p) {
        if (resolution > 0d) {
            return resolution;
        } else if (p != null) {
            return p.getInterval();
        }
        return Double.NaN;
    }
    
    public void interpolate(DoublePolygon p) {
        
        interpolate(p, false);
    }
    
    public void interpolate(DoublePolygon p, boolean b) {
        
        if (p != null) {
            if (b) {
                p.simplify(0, getResolution(p));
            }
            
            if (resolution > 0d) {
                p.interpolate(resolution);
            } else {
                p.setSize(size);
            }
        }
    }
    
    public void fitSpline(DoublePolygon p) {
        
        fitSpline(p, false);
    }
    
    public void fitSpline(DoublePolygon p, boolean b) {
        
        if (p != null) {
            if (b) {
                p.simplify(0, getResolution(p));
            }
            
            if (resolution > 0d) {
                p.fitSpline(resolution);
            } else {
                // In count mode the spacing is the polygon length divided by size, for example 100
                // / 50 = 2.
                p.fitSpline(p.getLength(true) / size);
            }
        }
    }
    
    public void simplify(DoublePolygon p, double resolution_max) {
        
        // Only factors above 1 simplify; the tolerance is the factor times the spacing, for
        // example 3 × 0.5 = 1.5.
        if (p != null && resolution_max > 1) {
            p.simplify(0, resolution_max * getResolution(p));
        }
    }
}
