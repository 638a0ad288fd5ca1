/*
 * Locates a point relative to either a bare origin or a cell axis, in several coordinate systems
 * at once. The first constructor sets only the offset, the distance and the reference point,
 * leaving the other measures NaN. The axis constructor projects the point orthogonally onto the
 * axis and derives calibrated pole and center distances, a signed orthogonal distance, and
 * relative and normalized coordinates for the chosen origin. When a short axis exists, it also
 * picks a radial reference (center, pole origin or short-axis projection) and computes radius,
 * depth ratio, angle and a z coordinate; setZPosition then derives the rotation angle b and arc
 * length l. Index fields are filled later by the setters.
 */
package iu.ducret.MicrobeJ;

import java.io.Serializable;

public class RelativePosition implements Serializable {

    /**
     * index and indexTotal are set together by setIndex, and indiceAxis by setIndiceAxis.
     */
    public int index, indexTotal, indiceAxis;
    public float dist, position, width;
    public ContourShape shape;
    public float length, distPole1, distPole2, distSide, distAxis, distCenter, distOrth, radius;

    /**
     * cart is the raw offset from the origin, rel holds calibrated (along-axis, signed orthogonal,
     * depth) values, norm holds the same values scaled to the cell size, and ref is the reference
     * point of the radial measures.
     */
    public final FloatPoint cart, rel, norm, ref;
    /**
     * In the axis constructor these are assigned only inside the short-axis branch and otherwise
     * keep Java's default of 0.
     */
    public float a, r, p, t, b, l;
    
    public FloatPoint projection;
    
    public static final int ORIGIN_CENTER = 0,
                            ORIGIN_POLE1 = 1,
                            ORIGIN_POLE2 = 2;
    
    public RelativePosition(double xOrigin, double yOrigin, double xCoord, double yCoord) {
        
        cart = new FloatPoint(xCoord - xOrigin, yCoord - yOrigin);
        
        // An uncalibrated Euclidean distance from the origin.
        dist = (float) Geometry.getDist(xCoord, yCoord, xOrigin, yOrigin);
        l = Float.NaN;
        b = Float.NaN;
        t = Float.NaN;
        p = Float.NaN;
        r = Float.NaN;
        a = Float.NaN;
        
        radius = Float.NaN;
        distSide = Float.NaN;
        
        distOrth = Float.NaN;
        distCenter = Float.NaN;
        distPole2 = Float.NaN;
        distPole1 = Float.NaN;
        
        rel = new FloatPoint();
        norm = new FloatPoint();

        ref = new FloatPoint(xOrigin, yOrigin);
    }
    
    /**
     * origin takes an ORIGIN_* constant; any other value is treated as ORIGIN_POLE1.
     */
    public RelativePosition(Axis axis, double xCoord, double yCoord, int origin) {
                
        ImCalibration cal = axis.getCalibration();
        final FloatPoint center = axis.getCenter();
        
        FloatPoint rr = center.duplicate();
        DoublePolygon p = axis.get(Axis.AXIS);
        // With no axis points, only the offset from the center is set, and ref stays a copy of the
        // center.
        if (p == null || p.npoints <= 0) {
            
            cart = new FloatPoint(xCoord - center.x, yCoord - center.y);
            
            rel = new FloatPoint();
            norm = new FloatPoint();

            radius = Float.NaN;
            distSide = Float.NaN;
            
            distOrth = Float.NaN;
            distCenter = Float.NaN;
            distPole2 = Float.NaN;
            distPole1 = Float.NaN;
            
        } else {
            shape = axis.getContourShape();
            ProjectionPoint pp = p.getProjectionOrthogonal(xCoord, yCoord);
            projection = new FloatPoint(pp.x, pp.y);
            
            // Example before calibration: axis length 10 with the projection 3 along it gives
            // distPole1 3, distPole2 7, distCenter 2 and position 0.4; position runs from +1 at
            // pole 1 to -1 at pole 2.
            distPole1 = (float) cal.getDistance(pp.distance);
            distPole2 = (float) cal.getDistance(pp.length - pp.distance);
            distCenter = (float) cal.getDistance(pp.length / 2 - pp.distance);
            
            // The magnitude is kept here and the sign is restored through side below.
            dist = (float) Math.abs(cal.getDistance(pp.projection));
            length = (float) cal.getDistance(pp.length);
            width = (float) cal.getDistance(axis.getWidth());
            position = 2f * distCenter / length;
            
            boolean side = true;
            
            // A projection within the axis takes its side from the sign of the distance to the
            // boundary. Beyond an end, with at least 3 axis points, the point's signed angle at
            // the end vertex is compared with the angle of the transversal axis tip at the
            // adjacent vertex. Matching signs mean the positive side, and fewer points keep side
            // true.
            if (pp.isOnSegment()) {
                
                side = cal.getDistance(axis.getDistFromBoundary(projection.x, projection.y, xCoord, yCoord)) > 0;
                
            } else if (p.npoints >= 3) {
                
                double cross1, cross2;
                
                // A negative distPole1 means the projection lies before the first vertex, so the
                // first end is used; otherwise the last end is used.
                if (distPole1 < 0) {
                    
                    cross1 = Geometry.getSignedAngle(p.xpoints[0], p.ypoints[0], projection.x, projection.y, xCoord, yCoord);
                    DoublePolygon t = axis.getTranservalAxis(1);
                    cross2 = Geometry.getSignedAngle(p.xpoints[2], p.ypoints[2], p.xpoints[1], p.ypoints[1], t.xpoints[0], t.ypoints[0]);
                } else {
                    
                    int npoints = p.npoints - 1;
                    cross1 = Geometry.getSignedAngle(p.xpoints[npoints], p.ypoints[npoints], projection.x, projection.y, xCoord, yCoord);
                    DoublePolygon t = axis.getTranservalAxis(npoints - 1);
                    cross2 = Geometry.getSignedAngle(p.xpoints[npoints - 2], p.ypoints[npoints - 2], p.xpoints[npoints - 1], p.ypoints[npoints - 1], t.xpoints[0], t.ypoints[0]);
                    
                }
                side = (cross1 >= 0 && cross2 >= 0) || (cross1 < 0 && cross2 < 0);
            }

            distOrth = side ? dist : -dist;
            
            double xrel, xnorm;
            // Example: with ORIGIN_CENTER, xnorm = 2*distCenter/length spans -1 to 1 along the
            // axis; pole origins give the fraction of the length from that pole.
            switch (origin) {
                case ORIGIN_CENTER:
                    xrel = distCenter;
                    xnorm = 2f * xrel / length;
                    cart = new FloatPoint(xCoord - center.x, yCoord - center.y);
                    break;
                case ORIGIN_POLE2:    
                    xrel = distPole2;
                    xnorm = xrel / length;
                    cart = new FloatPoint(xCoord - p.xpoints[p.npoints - 1], yCoord - p.ypoints[p.npoints - 1]);
                    break;
                case ORIGIN_POLE1:
                default:
                    xrel = distPole1;
                    xnorm = xrel / length;
                    cart = new FloatPoint(xCoord - p.xpoints[0], yCoord - p.ypoints[0]);
                    break;
            }

            rel = new FloatPoint(xrel, distOrth);
            // norm.y is ±1 when the orthogonal distance equals half the width.
            norm = new FloatPoint(xnorm, 2f * distOrth / width);
            
            double radius_temp = 0, dist_temp = 0;
            DoublePolygon shortAxis = axis.get(Axis.SHORT_AXIS);
            if (shortAxis != null) {
                
                // For a point-like axis the center is the reference, the angle is measured from
                // the first axis point, and p is 1.
                if (axis.isStatusPoint() || p.npoints == 1) {
                    
                    rr = center.duplicate();
                    radius_temp = (float) axis.getDistFromBoundary(center.x, center.y, xCoord, yCoord);
                    dist_temp = (float) Geometry.getDist(center.x, center.y, xCoord, yCoord);
                    
                    float angle = (float) Geometry.getAngle(p.xpoints[0], p.ypoints[0], center.x, center.y, xCoord, yCoord);
                    a = radius_temp > 0 ? angle : -angle;
                    this.p = 1;

                } else if (shortAxis.npoints == 1) {
                    
                    Pole pole = axis.getPole(xCoord, yCoord);
                    if (pole != null && !Double.isNaN(pole.origin.x)) {
                        rr = pole.origin.duplicate();
                        radius_temp = (float) axis.getDistFromBoundary(pole.origin.x, pole.origin.y, xCoord, yCoord);
                        dist_temp = (float) Geometry.getDist(pole.origin.x, pole.origin.y, xCoord, yCoord);

                        float angle = (float) Geometry.getAngle(pole.tip.x, pole.tip.y, pole.origin.x, pole.origin.y, xCoord, yCoord);
                        a = radius_temp > 0 ? angle : -angle;

                        this.p = pole.getIndex() == 0 ? 1 : -1;
                    }

                } else {
                    
                    pp = shortAxis.getProjectionOrthogonal(xCoord, yCoord);
                    double xrel_temp = axis.getXrel(pp.getRelativePosition());
                    
                    // A position on the short axis at or beyond ±1 falls in a pole cap and is
                    // measured from that pole's origin; otherwise it is measured perpendicular from
                    // the short axis projection.
                    if (Math.abs(xrel_temp) >= 1) {
                        
                        // A positive xrel_temp selects pole 0, a negative one pole 1.
                        Pole pole = axis.getPole(xrel_temp > 0 ? 0 : 1);
                        if (pole != null && !Double.isNaN(pole.origin.x)) {
                            rr = pole.origin.duplicate();
                            radius_temp = (float) axis.getDistFromBoundary(pole.origin.x, pole.origin.y, xCoord, yCoord);
                            dist_temp = (float) Geometry.getDist(pole.origin.x, pole.origin.y, xCoord, yCoord);

                            float angle = (float) Geometry.getAngle(pole.tip.x, pole.tip.y, pole.origin.x, pole.origin.y, xCoord, yCoord);
                            a = radius_temp > 0 ? angle : -angle;

                            this.p = xrel_temp > 1 ? 1 : -1;
                        }

                    } else {
                        
                        radius_temp = (float) axis.getDistFromBoundary(pp.x, pp.y, xCoord, yCoord);
                        dist_temp = (float) Geometry.getDist(pp.x, pp.y, xCoord, yCoord);

                        // Inside the body the angle is ±π/2, following the sign of the boundary
                        // distance.
                        a = (float) (radius_temp > 0 ? Math.PI / 2 : -Math.PI / 2);

                        this.p = (float) xrel_temp;
                        rr = new FloatPoint(pp.x, pp.y);
                    }
                }
                
                // Example: radius 2 and distAxis 1 give distSide 1, r 0.5, t = acos(0.5) ≈ 1.047,
                // norm.z ≈ 0.866 and rel.z ≈ 1.73. A point with r above 1 gets t = 0 and z = 0.
                radius = (float) Math.abs(cal.getDistance(radius_temp));
                
                distAxis = (float) cal.getDistance(dist_temp);
                distSide = radius - distAxis;
                r = radius != 0 ? distAxis / radius : 0;
                t = Math.abs(r) > 1 ? 0 : (float) Math.acos(Math.abs(r)); //<PI/2
                norm.z = (float) Math.abs(Math.sin(t));
                rel.z = norm.z * Math.abs(radius);
                // Starts on the positive half; a later call with false moves the point to the
                // other half.
                setZPosition(true);
            }
            
        }	
        ref = rr;
    }
    
    /**
     * Each call with false negates norm.z, rel.z and t again, so two such calls cancel out. b is
     * |t| or 2π-|t| on the top half (norm.y >= 0), and π-|t| or π+|t| on the bottom. Example: top
     * half, side true, t = π/3 and radius 2 give b ≈ 1.047 and l ≈ 2.09.
     */
    public final void setZPosition(boolean side) { //orientation CCW or CW
        
        norm.z = side ? norm.z : -norm.z; //top/down half curve
        rel.z = side ? rel.z : -rel.z; //top/down half curve
        t = side ? t : -t; //top/down half curve

        if (norm.y >= 0) {//top
            b = (float) (side ? Math.abs(t) : 2 * Math.PI - Math.abs(t)); //rotation curve
        } else { //bottom
            b = (float) (side ? Math.PI - Math.abs(t) : Math.PI + Math.abs(t));
        }
        l = b * radius;
    }
    
    public void setIndiceAxis(int indice) {

        indiceAxis = indice;
    }
    
    public void setIndex(int index, int indexTotal) {

        this.index = index;
        this.indexTotal = indexTotal;
    }
}
