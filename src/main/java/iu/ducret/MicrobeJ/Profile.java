/*
 * Samples image intensities along a line ROI or a DoublePolygon path and keeps the path's
 * coordinates beside the values. Every constructor ends in setProfil, which fits a spline to the
 * path, sets bilinear interpolation on the processor, fills the profile through the static
 * getProfile and then resamples it to the requested resolution. getProfile reads one interpolated
 * pixel per vertex when the width is at most 1. For wider lines it straightens the image along the
 * path and reduces each cross-section column to one statistic. The getters return empty arrays or
 * an empty polygon when nothing was computed.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Roi;
import ij.process.ImageProcessor;

public class Profile {

    private double[] profile;
    private DoublePolygon polygon;
    
    public Profile(ImageProcessor ip, Roi r) {
        // The width is the ROI stroke width rounded to an int, so a stroke of 0 or 1 leads to the
        // raw per-vertex sampling in getProfile.
        this(ip, r, getLineWidth(r));
    }
    
    public Profile(ImageProcessor ip, Roi r, double width) {
        this(ip, r, width, 0);
    }
    
    public Profile(ImageProcessor ip, Roi r, double width, int fun) {
        this(ip, r, width, fun, 0.5d);
    }
    
    /**
     * Only line, polyline and freeline ROIs are sampled; any other type leaves profile and polygon
     * null, so the getters fall back to empty results.
     */
    public Profile(ImageProcessor ip, Roi r, double width, int fun, double resolution) {
        int type = r.getType();
        if (type == Roi.LINE || type == Roi.POLYLINE || type == Roi.FREELINE) {
            DoublePolygon p = new DoublePolygon(r);
            // The width is rounded up, so 2.1 becomes 3 pixels.
            setProfil(ip, p, (int) Math.ceil(width), fun, resolution, null);
        }
    }
    
    public Profile(ImageProcessor ip, DoublePolygon p, double width, int fun, double resolution) {
        this(ip, p, (int) Math.ceil(width), fun, resolution, null);
    }
    
    public Profile(ImageProcessor ip, DoublePolygon p, double width, int fun, double resolution, DoublePolygon img) {
        setProfil(ip, p, (int) Math.ceil(width), fun, resolution, img);
    }
    
    static int getLineWidth(Roi roi) {
        return roi != null ? Math.round(roi.getStrokeWidth()) : 1;
    }
    
    public double[] getProfile() {
        return profile != null ? profile : new double[0];
    }
    
    public double[] getX() {
        return polygon != null ? Geometry.toDouble(polygon.xpoints) : new double[0];
    }
    
    public double[] getY() {
        return polygon != null ? Geometry.toDouble(polygon.ypoints) : new double[0];
    }
    
    public DoublePolygon getPolygon() {
        return polygon != null ? polygon : new DoublePolygon();
    }
    
    private void setProfil(ImageProcessor ip, DoublePolygon p, int w, int fun, double resolution, DoublePolygon img) {

        // The field holds the polygon returned by the spline fit, not p, so getX and getY report
        // the fitted coordinates that were actually sampled.
        polygon = p.fitSplineForStraightening();
        // This changes the interpolation setting of the caller's processor, not of a copy.
        ip.setInterpolationMethod(ImageProcessor.BILINEAR);
        
        profile = getProfile(ip, polygon, w, fun, img);
        
        // negative resolution gives the point count, above 1 a divisor of the length
        int size = profile.length;
        // Example with 100 samples: resolution -30 gives 30 points, 2 gives 50, and anything from
        // 0 to 1 (such as the default 0.5) keeps 100.
        if (resolution < 0.0d) {
            size = (int) Math.round(Math.abs(resolution));
        } else if (resolution > 1.0d) {
            size = (int) Math.round(profile.length / resolution);
        }
        
        if (size != profile.length) {
            // Resizing the polygon together with the values keeps one coordinate pair per profile
            // entry.
            polygon.setSize(size);
            profile = Geometry.resample(profile, size, fun);
        }
    }

    public static double[] getRawProfile(ImageProcessor ip, DoublePolygon p) {
        
        if (p == null || ip == null) {
            return new double[0];
        }
        
        double[] profile = new double[p.npoints];
        int w = ip.getWidth();
        int h = ip.getHeight();
        
        for (int i = 0; i < p.npoints; i++) {
            // Vertices outside [0,w) x [0,h) yield NaN rather than a clamped edge value, so
            // callers must tolerate NaN entries.
            if (p.xpoints[i] >= 0 && p.xpoints[i] < w && p.ypoints[i] >= 0 && p.ypoints[i] < h) {
                profile[i] = ImProcessor.getInterpolatedPixel(p.xpoints[i], p.ypoints[i], ip, w, h);
            } else {
                profile[i] = Double.NaN;
            }
        }
        return profile;
    }
    
    public static double[] getProfile(ImageProcessor ip, DoublePolygon p, int w) {
        return getProfile(ip, p, w, 0);
    }
    
    public static double[] getProfile(ImageProcessor ip, DoublePolygon p, int w, int fun) {
        return getProfile(ip, p, w, fun, null);
    }
    
    public static double[] getProfile(ImageProcessor ip, DoublePolygon p, int w, int fun, DoublePolygon img) {

        // A fun of 0 or below falls back to statistic code 3 for Geometry.getStat.
        int stat = fun > 0 ? fun : 3;

        if (p == null || ip == null) {
            return new double[0];
        }

        double[] profil;

        if (p.npoints > 1) {

            if (w <= 1) {
                profil = getRawProfile(ip, p);
            } else {
                // The profile length is the straightened image width, not p.npoints; each column i
                // is one cross-section h pixels tall.
                ImageProcessor ip2 = ImProcessor.straightenLine(p, ip, w);
                int w2 = ip2.getWidth();
                int h = ip2.getHeight();
                profil = new double[w2];
                
                // With interpolation off, getLine reads pixel values directly instead of
                // interpolating between them.
                ip2.setInterpolate(false);
                for (int i = 0; i < w2; i++) {
                    double[] column = ip2.getLine(i, 0, i, h - 1);
                    profil[i] = Geometry.getStat(stat, column);
                }
            }
        } else {
            // A single point gives one interpolated sample and ignores the width; an empty polygon
            // gives an empty array.
            if (p.npoints == 1) {
                profil = new double[1];
                profil[0] = ImProcessor.getInterpolatedPixel(p.xpoints[0], p.ypoints[0], ip);
            } else {
                profil = new double[0];
            }
        }
        return profil;
    }
}
