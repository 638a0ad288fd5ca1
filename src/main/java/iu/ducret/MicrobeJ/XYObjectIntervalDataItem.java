package iu.ducret.MicrobeJ;

import org.jfree.data.xy.XYIntervalDataItem;

/**
 * A summary point with its x and y intervals and the result objects it summarises.
 */
public class XYObjectIntervalDataItem extends XYIntervalDataItem {

    private final Object[] sources;
    private static final long serialVersionUID = 1L;

    public XYObjectIntervalDataItem(double x, double xLow, double xHigh, double y, double yLow, double yHigh, Object[] sources) {
        super(x, xLow, xHigh, y, yLow, yHigh);
        // A null array becomes an empty one, so getSources never returns null. The array passed in
        // is kept as is.
        this.sources = sources != null ? sources : new Object[0];
    }

    public Object[] getSources() {
        return sources;
    }
}
