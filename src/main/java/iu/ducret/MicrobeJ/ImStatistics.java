/*
 * Computes ImageJ statistics for image processors, either per channel of an ImPlus at one position
 * or for one processor limited by a roi, a mask or a background mask. Each statistics call passes
 * the fixed OPTIONS flags and a fresh Calibration, so results are in pixel units. Mask measurement
 * swaps in a temporary mask and restores the old one afterwards.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Roi;
import ij.measure.Calibration;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatPolygon;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Arrays;

public class ImStatistics implements Serializable {

    private Signal[] channels;
    private ImPlus image;
    private static final int OPTIONS = 196638;

    public ImStatistics() {
        this(null);
    }

    public ImStatistics(ImPlus image) {
        this(image, 0);
    }

    public ImStatistics(ImPlus image, int pos) {
        this(image, pos, null);
    }

    /**
     * Crops the channel processor and the mask with the same roi so their pixels stay aligned; the
     * mask must therefore match the image size.
     */
    public ImStatistics(ImPlus image, int pos, ImageProcessor maskP) {
        this.image = image;
        if (this.image != null) {
            Roi roi = image.getRoi();
            this.channels = new Signal[image.nbChannel];
            for (int ch = 0; ch < image.nbChannel; ch++) {
                ImageProcessor imgP = image.getProcessorP(ch, pos);
                ImageProcessor maskP2 = maskP;
                if (roi != null) {
                    imgP.setRoi(roi);
                    imgP = imgP.crop();
                    if (maskP2 != null) {
                        maskP2.setRoi(roi);
                        maskP2 = maskP2.crop();
                    }
                }
                this.channels[ch] = getStatistics(imgP, maskP2);
            }
        }
    }

    public Signal getImageStatistics() {
        return this.image != null ? getImageStatistics(this.image.defaultChannel) : new Signal();
    }

    /**
     * Returns an empty Signal for an out-of-range channel or an unset entry instead of throwing.
     */
    public Signal getImageStatistics(int channel) {
        return (this.channels != null && channel >= 0 && channel < this.channels.length && this.channels[channel] != null) ? this.channels[channel] : new Signal();
    }

    public static Signal getStatistics(ImageProcessor imgP) {
        return getStatistics(imgP, (Roi) null);
    }

    public static Signal getStatistics(ImageProcessor imgP, Roi roi) {
        return getStatistics(imgP, roi, 1);
    }

    public static Signal getStatistics(ImageProcessor imgP, Roi roi, int expansion) {
        return new Signal(getImStatistics(imgP, roi, expansion));
    }

    public static ImageStatistics getImStatistics(ImageProcessor imgP, Roi roi, int expansion) {
        if (imgP == null) {
            return new ImageStatistics();
        }
        if (roi != null) {
            if (expansion == 1) {
                ImageProcessor ip = imgP;
                ip.setRoi((Roi) roi.clone());
                ImageStatistics stats = ImageStatistics.getStatistics(ip, OPTIONS, new Calibration());
                ip.resetRoi();
                return stats;
            } else {
                // crop a padded region, upscale it and measure inside the scaled roi mask
                final Rectangle b = roi.getBounds();
                final int pad = 4;
                imgP.setRoi(b.x - pad, b.y - pad, b.width + 2 * pad, b.height + 2 * pad);
                // Reads back the rectangle actually set, which ImageJ clips to the image, so the
                // polygon is shifted by the true crop origin even when the padding crosses an
                // edge.
                final Rectangle c = imgP.getRoi();
                ImageProcessor ipCrop = imgP.crop();
                ipCrop.setInterpolationMethod(ImageProcessor.NEAREST_NEIGHBOR);
                // Example: expansion 2 and roi bounds of 10x6 away from the edges give an 18x14
                // crop resized to 36x28; nearest neighbour turns each source pixel into a 2x2
                // block.
                ipCrop = ipCrop.resize(ipCrop.getWidth() * expansion, ipCrop.getHeight() * expansion);
                DoublePolygon poly = new DoublePolygon(roi);
                poly.translate(-c.x, -c.y);
                // Scaling after translation puts the polygon in the resized crop's coordinates, so
                // the filled region selects the sub-pixel roi area.
                poly.scale(expansion);
                Roi roi2 = poly.getRoi();
                ImageProcessor mask = new ByteProcessor(ipCrop.getWidth(), ipCrop.getHeight());
                mask.setValue(255.0);
                mask.fill(roi2);
                return getMaskStatistics(ipCrop, mask);
            }

        }
        return ImageStatistics.getStatistics(imgP, OPTIONS, new Calibration());
    }

    public static Signal getStatistics(ImageProcessor imgP, ImageProcessor mask) {
        return mask != null ? new Signal(getMaskStatistics(imgP, mask)) : getStatistics(imgP);
    }

    public static Signal getBackgroundStatistics(ImageProcessor imgP, boolean disk) {
        return getBackgroundStatistics(imgP, disk, "Default");
    }

    /**
     * Inverts the thresholded mask so the statistics cover the pixels outside the thresholded
     * region; a null processor gives an empty Signal.
     */
    public static Signal getBackgroundStatistics(ImageProcessor imgP, boolean disk, String methodBg) {
        if (imgP != null) {
            ImageProcessor mask = ImProcessor.getThresholdedMask(imgP, methodBg, 0, disk, "");
            mask.invert();
            return new Signal(getMaskStatistics(imgP, mask));
        }
        return new Signal();
    }

    public static ImageStatistics getMaskStatistics(ImageProcessor imgP, ImageProcessor maskP) {
        if (imgP != null) {
            // Converting without rescaling keeps nonzero mask values nonzero, marking the included
            // pixels.
            ImageProcessor mask8 = maskP.convertToByte(false);
            ImageProcessor cMask = imgP.getMask();
            // Clears the roi so the mask applies to the whole processor; the previous mask is put
            // back after measuring.
            imgP.setRoi((Roi) null);
            imgP.setMask(mask8);
            ImageStatistics stats = ImageStatistics.getStatistics(imgP, OPTIONS, new Calibration());
            imgP.setMask(cMask);
            return stats;
        }
        return new ImageStatistics();
    }

    /**
     * Concatenates the getLine samples of each segment into a buffer of twice the rounded polyline
     * length, growing it when a segment would overflow, then trims it to the samples written.
     * Example: a length of 10.4 gives 20 slots; fewer than two points give an empty array.
     */
    public static double[] getLineIntensity(ImageProcessor imgP, FloatPolygon poly) {
        int approxSize = (int) Math.round(poly.getLength(true));
        double[] profile = new double[2 * approxSize];
        int index = 0;
        if (poly.npoints > 1) {
            for (int i = 1; i < poly.npoints; i++) {
                double[] profileLine = imgP.getLine(poly.xpoints[i - 1], poly.ypoints[i - 1], poly.xpoints[i], poly.ypoints[i]);
                if (index + profileLine.length <= profile.length) {
                    System.arraycopy(profileLine, 0, profile, index, profileLine.length);
                } else {
                    profile = Arrays.copyOf(profile, profile.length + Math.max(approxSize, profileLine.length));
                    System.arraycopy(profileLine, 0, profile, index, profileLine.length);
                }
                index += profileLine.length;
            }
        }
        return Arrays.copyOf(profile, index);
    }

    public static double getIntensity(ImageProcessor imgP, Roi roi) {
        if (roi == null) {
            return Double.NaN;
        }
        // Line rois are averaged along their polyline instead of over an area.
        if (roi.isLine()) {
            return Geometry.mean(getLineIntensity(imgP, roi.getFloatPolygon()));
        }
        imgP.setRoi(roi);
        Rectangle b = imgP.getRoi();
        // After setRoi the mask covers only the roi bounds, hence the x - b.x, y - b.y offsets;
        // with no mask every pixel in the bounds counts, and no counted pixels gives NaN.
        ImageProcessor mask = imgP.getMask();
        double sum = 0.0;
        double nPix = 0;
        if (imgP instanceof ColorProcessor) {
            for (int y = b.y; y < b.y + b.height; y++) {
                for (int x = b.x; x < b.x + b.width; x++) {
                    if (mask == null || mask.getPixel(x - b.x, y - b.y) != 0) {
                        sum += get(imgP, x, y);
                        nPix++;
                    }
                }
            }
        } else {
            for (int y = b.y; y < b.y + b.height; y++) {
                for (int x = b.x; x < b.x + b.width; x++) {
                    if (mask == null || mask.getPixel(x - b.x, y - b.y) != 0) {
                        sum += imgP.get(x, y);
                        nPix++;
                    }
                }
            }
        }
        return nPix > 0 ? sum / nPix : Double.NaN;
    }

    /**
     * Colour pixels use getPixelValue truncated to int; other types return the raw get value, and
     * a null processor gives 0.
     */
    public static int get(ImageProcessor imgP, int x, int y) {
        if (imgP instanceof ColorProcessor) {
            return (int) imgP.getPixelValue(x, y);
        }
        return imgP != null ? imgP.get(x, y) : 0;
    }
}
