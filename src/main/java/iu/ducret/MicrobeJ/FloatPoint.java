package iu.ducret.MicrobeJ;

import java.io.Serializable;

/**
 * A 2-D point in float precision, with an optional third value (z). The empty point is (NaN, NaN),
 * which the callers test for as "no point".
 */
public class FloatPoint implements Serializable {

    private static final long serialVersionUID = 1L;
    public float x;
    public float y;
    public float z;

    public FloatPoint() {
        // The no-argument point is the empty (NaN, NaN) point.
        this(Double.NaN, Double.NaN);
    }

    public FloatPoint(double x, double y) {
        this(x, y, Double.NaN);
    }

    public FloatPoint(double x, double y, double z) {
        // Doubles are narrowed to float, so precision beyond float is lost.
        this.x = (float) x;
        this.y = (float) y;
        this.z = (float) z;
    }

    public FloatPoint duplicate() {
        return new FloatPoint(x, y, z);
    }

    public boolean isNaN() {
        // z is ignored; a point with a NaN z is not empty.
        return Float.isNaN(x) || Float.isNaN(y);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
