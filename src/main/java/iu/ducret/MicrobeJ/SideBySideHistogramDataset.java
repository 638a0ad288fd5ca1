package iu.ducret.MicrobeJ;

import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * A histogram whose series share the same bins and are drawn side by side: each bin is split
 * into one slot per series, so bars of different series never hide each other. For bins of
 * width 2 and two series, series 0 of bin [0;2[ spans 0..1 and series 1 spans 1..2. The bin
 * count and range are kept for the table of the chart; fit holds optional fitted curves.
 */
public class SideBySideHistogramDataset extends HistogramDataset {

    public XYSeriesCollection fit;
    /**
     * Ten bins until setBin is called.
     */
    private int bin = 10;
    /**
     * NaN until setRange is called.
     */
    private double min = Double.NaN, max = Double.NaN;
    private static final long serialVersionUID = 1L;

    public int getBin() {
        return bin;
    }

    public void setBin(int bin) {
        this.bin = bin;
    }

    public Range getRange() {
        return new Range(min, max);
    }

    public void setRange(double min, double max) {
        this.min = min;
        this.max = max;
    }

    private double getSlotWidth(int series, int item) {
        double start = super.getStartX(series, item).doubleValue();
        double end = super.getEndX(series, item).doubleValue();
        // Max(1, ...) keeps the division defined when no series is counted. For bins of width 3
        // and three series each slot is 1 wide, and series 2 spans 2..3 of the bin.
        return (end - start) / Math.max(1, getSeriesCount());
    }

    @Override
    public Number getStartX(int series, int item) {
        // The bin start of the parent, shifted by one slot per series index.
        return super.getStartX(series, item).doubleValue() + series * getSlotWidth(series, item);
    }

    @Override
    public Number getEndX(int series, int item) {
        // Goes through the overridden getStartX, so the end is the slot start plus one slot.
        return getStartX(series, item).doubleValue() + getSlotWidth(series, item);
    }

    @Override
    public Number getX(int series, int item) {
        // The middle of the slot, so the x value sits on the centre of its own bar.
        return getStartX(series, item).doubleValue() + getSlotWidth(series, item) / 2.0;
    }
}
