package iu.ducret.MicrobeJ;

import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import java.io.Serializable;

/**
 * Binary mask of a contour, in the contour's local frame, drawn at a resolution of scale mask
 * pixels per image pixel (0 when the resolution is unknown). Kept as 8-bit pixels so that it
 * serializes with its contour.
 */
public class Mask implements Serializable {

    private static final long serialVersionUID = 1L;
    private final byte[] pixels;
    private final int width;
    private final int height;
    private final double scale;

    public Mask(ImageProcessor ip, double scale) {
        ByteProcessor bp = ip instanceof ByteProcessor ? (ByteProcessor) ip : ip.convertToByteProcessor(false);
        this.width = bp.getWidth();
        this.height = bp.getHeight();
        // Holds the processor's own pixel array, so later edits to a ByteProcessor passed in also
        // change the mask. Other types are converted without scaling.
        this.pixels = (byte[]) bp.getPixels();
        this.scale = scale;
    }

    private Mask(byte[] pixels, int width, int height, double scale) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        this.scale = scale;
    }

    public ImageProcessor getProcessor() {
        // The processor wraps the stored array, so drawing on it changes this mask.
        return new ByteProcessor(width, height, pixels);
    }

    public double getScale() {
        return scale;
    }

    public Mask duplicate() {
        return new Mask(pixels.clone(), width, height, scale);
    }

    /**
     * Copy for a contour whose coordinates were divided by s: the same pixels then stand for
     * s times more mask pixels per image pixel.
     */
    public Mask duplicate(double s) {
        // Example: a mask at scale 2 for a contour divided by 3 becomes scale 6.
        return new Mask(pixels.clone(), width, height, scale * s);
    }
}
