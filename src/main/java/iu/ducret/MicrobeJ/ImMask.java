package iu.ducret.MicrobeJ;

import ij.Prefs;
import ij.gui.Roi;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;

/**
 * The image plane a detection works on, with its optional binary mask. The plane covers the image
 * from (deltaX, deltaY); the mask (255 inside) is drawn at scale mask pixels per plane pixel.
 * activeRoi limits the detection; slice and frame are those given to the detected particles. The
 * parameter (detection settings) is not kept: the callers hand it to the detection themselves.
 */
public class ImMask {

    private final ImageProcessor processor;
    private ImageProcessor mask;
    public Roi activeRoi;
    public int deltaX;
    public int deltaY;
    public double scale;
    /**
     * Stays -1 until setPosition is called.
     */
    public int slice = -1;
    public int frame = -1;

    public ImMask(ImProcessor imp, int deltaX, int deltaY, double scale, Parameter parameter) {
        this(imp != null ? imp.getProcessor() : null, deltaX, deltaY, scale, parameter);
    }

    public ImMask(ImageProcessor processor, int deltaX, int deltaY, double scale, Parameter parameter) {
        this.processor = processor;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        // A scale of zero or less becomes 1.
        this.scale = scale > 0 ? scale : 1;
    }

    public void setPosition(int slice, int frame) {
        this.slice = slice;
        this.frame = frame;
    }

    public ImageProcessor getProcessor() {
        return processor;
    }

    /** The binary mask, or null when none was set (the detection then works on the plane). */
    public ImageProcessor getMaskProcessor() {
        return mask;
    }

    /** A mask already binary (non-zero inside) and already drawn at this scale. */
    public void setMask(ImageProcessor ip) {
        setMask(ip, false);
    }

    /**
     * With raw, ip is a binary image of the plane's resolution following ImageJ's convention
     * (objects 255 with an inverted LUT or black background, otherwise 0); it is then brought to
     * 255 inside and resized to the scale. Without raw, non-zero pixels are inside.
     */
    public void setMask(ImageProcessor ip, boolean raw) {
        if (ip == null) {
            mask = null;
            return;
        }
        // Without raw, non-zero pixels are inside. With raw, 255 is inside only for an inverted
        // LUT or black background; otherwise 0 is inside.
        boolean inside255 = !raw || ip.isInvertedLut() || Prefs.blackBackground;
        ByteProcessor bp = new ByteProcessor(ip.getWidth(), ip.getHeight());
        for (int i = 0; i < bp.getPixelCount(); i++) {
            // getf reads any pixel type, so byte, short and float masks all work.
            boolean in = inside255 ? ip.getf(i) != 0 : ip.getf(i) == 0;
            bp.set(i, in ? 255 : 0);
        }
        // Only a raw mask is resized; a mask that is not raw must already be drawn at the scale.
        if (raw && scale != 1) {
            // No interpolation, so the resized mask stays strictly 0 or 255.
            bp.setInterpolationMethod(ImageProcessor.NONE);
            // e.g. 512 pixels wide at scale 2 becomes 1024.
            bp = (ByteProcessor) bp.resize((int) Math.round(bp.getWidth() * scale), (int) Math.round(bp.getHeight() * scale));
        }
        mask = bp;
    }

    /** Draws the particles (their area, or their pixel for point particles) as the mask. */
    public void setMask(ArrayList<Particle> particles) {
        // The mask is the plane's size times the scale.
        ByteProcessor bp = new ByteProcessor((int) Math.round(processor.getWidth() * scale), (int) Math.round(processor.getHeight() * scale));
        bp.setValue(255);
        for (Particle p : particles) {
            Roi roi = p.getRoi();
            if (roi != null && roi.isArea()) {
                DoublePolygon dp = new DoublePolygon(roi);
                // Shifted before scaling, so the offset is subtracted in plane pixels.
                dp.translate(-deltaX, -deltaY);
                dp.scale(scale);
                bp.fill(dp.getRoi());
            } else {
                // A point particle marks a single pixel, truncated toward zero.
                bp.putPixel((int) ((p.getX() - deltaX) * scale), (int) ((p.getY() - deltaY) * scale), 255);
            }
        }
        mask = bp;
    }
}
