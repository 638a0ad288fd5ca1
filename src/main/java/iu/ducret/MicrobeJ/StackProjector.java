package iu.ducret.MicrobeJ;

import ij.ImagePlus;
import ij.plugin.ZProjector;

/**
 * ImageJ's z-projection of a stack or hyperstack with one method (ZProjector.AVG_METHOD,
 * MAX_METHOD, ...); a hyperstack is projected over its slices for every channel and frame.
 */
public class StackProjector extends ZProjector {

    private final ImagePlus image;
    private int method = ZProjector.MAX_METHOD;
    private ImagePlus projection;

    public StackProjector(ImagePlus image) {
        super(image);
        this.image = image;
    }

    @Override
    public void setMethod(int method) {
        super.setMethod(method);
        this.method = method;
    }

    public void run() {
        projection = null;
        if (image != null && method >= 0 && method < ZProjector.METHODS.length) {
            // ZProjector.run takes the method names ("avg", "max", "min", "sum", "sd", "median")
            String name = new String[]{"avg", "max", "min", "sum", "sd", "median"}[method];
            projection = ZProjector.run(image, image.isHyperStack() ? name + " all" : name);
        }
    }

    @Override
    public ImagePlus getProjection() {
        return projection;
    }
}
