package iu.ducret.MicrobeJ;

import ij.measure.Calibration;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The spatial and temporal calibration of an image: pixel size, length unit and frame interval.
 * Measurements made in pixels and frames are converted to calibrated units with it. It is an
 * ImageJ Calibration that can also be serialized (pixel sizes, origins, units and frame timing).
 */
public class ImCalibration extends Calibration implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * ImageJ's default calibration: 1 pixel per unit, with no frame interval.
     */
    public ImCalibration() {
    }

    /**
     * Copies the pixel sizes, origins, units and frame timing of an ImageJ calibration; a null
     * calibration gives the uncalibrated one (1 pixel per pixel).
     */
    public ImCalibration(Calibration cal) {
        if (cal != null) {
            pixelWidth = cal.pixelWidth;
            pixelHeight = cal.pixelHeight;
            pixelDepth = cal.pixelDepth;
            xOrigin = cal.xOrigin;
            yOrigin = cal.yOrigin;
            zOrigin = cal.zOrigin;
            frameInterval = cal.frameInterval;
            fps = cal.fps;
            // Units are set after the sizes, through setUnits, so the y and z units follow the x
            // unit unless they differ.
            setUnits(cal.getUnit(), cal.getYUnit(), cal.getZUnit(), cal.getTimeUnit());
        }
    }

    /** A length in pixels converted to the calibrated unit. */
    public double getDistance(double d) {
        // Uses only the pixel width, so this assumes square pixels.
        return d * pixelWidth;
    }

    public float[] getDistance(float[] d) {
        float[] r = new float[d.length];
        for (int i = 0; i < d.length; i++) {
            r[i] = (float) (d[i] * pixelWidth);
        }
        return r;
    }

    /** A length in the calibrated unit converted back to pixels. */
    public double getRawDistance(double d) {
        // A zero pixel width returns d unchanged.
        return pixelWidth != 0 ? d / pixelWidth : d;
    }

    public Range getRawDistance(Range r) {
        Range raw = new Range(getRawDistance(r.min), getRawDistance(r.max));
        // Carries the active flag over to the raw range.
        raw.setActive(r.isActive());
        return raw;
    }

    /** A quantity per pixel (e.g. a curvature) converted to a quantity per calibrated unit. */
    public double getInvDistance(double d) {
        // e.g. 0.5 per pixel at 0.1 µm per pixel gives 5 per µm.
        return pixelWidth != 0 ? d / pixelWidth : d;
    }

    /** An area in square pixels converted to the square calibrated unit. */
    public double getArea(double a) {
        // e.g. 100 pixels² at 0.1 µm per pixel gives 1 µm².
        return a * pixelWidth * pixelHeight;
    }

    /** The statistics of lengths in pixels converted to the calibrated unit. */
    public Stat getStat(Stat s) {
        return s.scale(pixelWidth);
    }

    /** A frame index (or a number of frames) converted to a time; frames stay frames when no interval is set. */
    public double getTime(double frame) {
        // e.g. 10 frames at 0.5 s per frame gives 5 s.
        return frameInterval > 0 ? frame * frameInterval : frame;
    }

    /** A displacement in pixels per frame converted to calibrated unit per time unit. */
    public double getVelocity(double d) {
        // With no interval the result is calibrated units per frame.
        return getDistance(d) / (frameInterval > 0 ? frameInterval : 1.0);
    }

    /** The length unit for labels: "micron" and "um" give "\u00b5m". */
    public String getFormattedUnit() {
        String u = getUnit();
        // e.g. "micron" gives "µm"; any other unit is returned as is.
        return "micron".equals(u) || "microns".equals(u) || "um".equals(u) ? "\u00b5m" : u;
    }

    /**
     * The inherited fields are written by hand; the order must match readObject exactly.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeDouble(pixelWidth);
        out.writeDouble(pixelHeight);
        out.writeDouble(pixelDepth);
        out.writeDouble(xOrigin);
        out.writeDouble(yOrigin);
        out.writeDouble(zOrigin);
        out.writeDouble(frameInterval);
        out.writeDouble(fps);
        out.writeObject(getUnit());
        out.writeObject(getYUnit());
        out.writeObject(getZUnit());
        out.writeObject(getTimeUnit());
    }

    /**
     * Reads back in the order writeObject wrote.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        pixelWidth = in.readDouble();
        pixelHeight = in.readDouble();
        pixelDepth = in.readDouble();
        xOrigin = in.readDouble();
        yOrigin = in.readDouble();
        zOrigin = in.readDouble();
        frameInterval = in.readDouble();
        fps = in.readDouble();
        // Java evaluates arguments left to right, so the four units come back in the order
        // written.
        setUnits((String) in.readObject(), (String) in.readObject(), (String) in.readObject(), (String) in.readObject());
    }

    /** y and z units are kept only where they differ from the x unit, so they follow it otherwise. */
    private void setUnits(String unit, String yUnit, String zUnit, String timeUnit) {
        setUnit(unit);
        // A y unit equal to the x unit is not set, so it keeps following the x unit.
        if (yUnit != null && !yUnit.equals(getUnit())) {
            setYUnit(yUnit);
        }
        if (zUnit != null && !zUnit.equals(getUnit())) {
            setZUnit(zUnit);
        }
        // The time unit is always set, even when null.
        setTimeUnit(timeUnit);
    }
}
