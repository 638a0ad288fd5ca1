package iu.ducret.MicrobeJ;

import org.jfree.data.xy.XYDataItem;

/**
 * A chart point that remembers the result objects it stands for, so a click on it can select
 * them again.
 */
public class XYObjectItem extends XYDataItem {

    private final Object source;
    private static final long serialVersionUID = 1L;

    public XYObjectItem(double x, double y, Object source) {
        super(x, y);
        this.source = source;
    }

    /**
     * An array source is returned as is, a single object as a one-element array, and no source
     * as an empty array.
     */
    public Object[] getSources() {
        if (source instanceof Object[]) {
            // The array itself is returned, so changes to it reach the item. A single object is
            // wrapped anew on every call.
            return (Object[]) source;
        }
        return source != null ? new Object[]{source} : new Object[0];
    }
}
