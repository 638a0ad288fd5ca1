package iu.ducret.MicrobeJ;

import ij.ImagePlus;
import ij.plugin.ZProjector;

/**
 * ImageJ's z-projection of a stack or hyperstack with one method (ZProjector.AVG_METHOD,
 * MAX_METHOD, ...); a hyperstack is projected over its slices for every channel and frame.
 */
public class StackProjector extends ZProjector {

    // the names ZProjector.run takes for AVG_METHOD, MAX_METHOD, MIN_METHOD, SUM_METHOD, SD_METHOD, MEDIAN_METHOD
    private static final String[] NAMES = {"avg", "max", "min", "sum", "sd", "median"};
    private final ImagePlus image;
    /**
     * Indexes NAMES, so it must lie in 0..5. It stays 0 (avg) until setMethod is called.
     */
    private int method;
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
        // " all" projects every channel and frame of a hyperstack. getProjection is null until run
        // has been called.
        projection = ZProjector.run(image, image.isHyperStack() ? NAMES[method] + " all" : NAMES[method]);
    }

    @Override
    public ImagePlus getProjection() {
        return projection;
    }
}
