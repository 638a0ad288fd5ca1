package iu.ducret.MicrobeJ;

/**
 * Receives the image chosen in an ImagePanel and then its calibration.
 */
public interface ImageChangedListener {

    /**
     * Called first, before setCalibration.
     */
    public void setImage(ImPlus image);

    /**
     * Follows setImage with that image's calibration.
     */
    public void setCalibration(ImCalibration calibration);
}
