package iu.ducret.MicrobeJ;

import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.filter.Convolver;
import ij.plugin.filter.GaussianBlur;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

/**
 * Laplacian of Gaussian filter: each slice is blurred with a Gaussian of the given sigma, then the
 * Laplacian is taken and scaled by sigma^2 so responses of different scales compare. The image
 * becomes 32-bit. Inverted, bright spots of radius about sigma*sqrt(2) give positive peaks.
 */
public class LoG_Filter {

    private static final float[] LAPLACIAN = {0, 1, 0, 1, -4, 1, 0, 1, 0};

    public void run(ImagePlus imp, int sigma, boolean invert) {
        ImageStack stack = imp.getStack();
        ImageStack result = new ImageStack(stack.getWidth(), stack.getHeight());
        for (int i = 1; i <= stack.getSize(); i++) {
            result.addSlice(stack.getSliceLabel(i), filter(stack.getProcessor(i), sigma, invert));
        }
        int[] dim = imp.getDimensions();
        // Keeps the channel, slice and frame counts of the hyperstack.
        imp.setStack(result, dim[2], dim[3], dim[4]);
        imp.resetDisplayRange();
    }

    private static FloatProcessor filter(ImageProcessor ip, double sigma, boolean invert) {
        FloatProcessor fp = ip.convertToFloatProcessor();
        if (sigma > 0) {
            // A sigma of 0 skips the blur and gives the plain Laplacian.
            new GaussianBlur().blurGaussian(fp, sigma, sigma, 0.002);
        }
        Convolver convolver = new Convolver();
        // The kernel sums to 0, so normalizing it would divide by zero.
        convolver.setNormalize(false);
        convolver.convolve(fp, LAPLACIAN, 3, 3);
        // Example: sigma 3 scales by 9. Sigmas below 1 are not scaled down, since the factor is at
        // least 1.
        fp.multiply((invert ? -1 : 1) * Math.max(1, sigma * sigma));
        return fp;
    }
}
