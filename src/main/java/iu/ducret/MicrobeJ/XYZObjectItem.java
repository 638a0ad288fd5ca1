package iu.ducret.MicrobeJ;

/**
 * A chart point with a third value, painted through the colour scale of its dataset, and the
 * pixel it came from (column, row) when it was read from an image.
 */
public class XYZObjectItem extends XYObjectItem {

    private final double z;
    private int coordX = -1, coordY = -1;
    private static final long serialVersionUID = 1L;

    public XYZObjectItem(double x, double y, double z, Object source) {
        super(x, y, source);
        this.z = z;
    }

    public double getZValue() {
        return z;
    }

    public void setCoord(int x, int y) {
        coordX = x;
        coordY = y;
    }

    public int getCoordY() {
        return coordY;
    }
}
