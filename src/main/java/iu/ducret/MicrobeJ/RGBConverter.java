package iu.ducret.MicrobeJ;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.plugin.RGBStackConverter;
import ij.process.ImageConverter;
import ij.process.StackConverter;

/**
 * Converts a copy of an image (all its slices and frames) to RGB as it is displayed: a composite
 * with its channel colours merged, any other type through its LUT and display range.
 */
public class RGBConverter {

    public static ImagePlus convertToRGB(ImagePlus imp) {
        if (imp == null) {
            return null;
        }
        // the copy keeps the whole image, not the part within the selection
        Roi roi = imp.getRoi();
        // The selection is taken off so the duplicate covers the whole image, then put back on the
        // source.
        imp.deleteRoi();
        ImagePlus rgb = imp.duplicate();
        if (roi != null) {
            imp.setRoi(roi);
        }
        rgb.setTitle(imp.getTitle());
        if (rgb.isComposite()) {
            RGBStackConverter.convertToRGB(rgb);
        } else if (rgb.getBitDepth() != 24) {
            if (rgb.getStackSize() > 1) {
                // Stacks need the stack converter so that every slice and frame is converted.
                new StackConverter(rgb).convertToRGB();
            } else {
                new ImageConverter(rgb).convertToRGB();
            }
        }
        return rgb;
    }
}
