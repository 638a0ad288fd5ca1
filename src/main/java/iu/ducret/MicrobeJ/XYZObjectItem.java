package iu.ducret.MicrobeJ;

/**
 * A chart point with a third value, painted through the colour scale of its dataset, and the
 * pixel it came from when it was read from a profile image.
 */
public class XYZObjectItem extends XYObjectItem {

    private final double z;
    /**
     * -1 until setCoord is called. Such an item came from no profile pixel, and
     * XYProfileAnnotation adds nothing for it to the width.
     */
    private int coordY = -1;
    private static final long serialVersionUID = 1L;

    public XYZObjectItem(double x, double y, double z, Object source) {
        super(x, y, source);
        this.z = z;
    }

    public double getZValue() {
        return z;
    }

    /**
     * Only y (the pixel along the profile) is kept: XYProfileAnnotation sizes its cells from it.
     */
    public void setCoord(int x, int y) {
        coordY = y;
    }

    public int getCoordY() {
        return coordY;
    }
}
