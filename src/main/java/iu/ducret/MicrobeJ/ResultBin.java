/*
 * Splits a set of values into bins so they can be counted, coloured and labelled. The constructor
 * fixes min, max, binSize and nbBin once. Numeric values get a range from ResultData.getRange, or
 * from the floored and ceiled data, and a bin count from the integer span or a Freedman-Diaconis
 * width; non-numeric values get one bin per distinct value. getIndex maps a value to a bin, and
 * the frequency, bin value, paint scale and legend methods all rely on that same nbBin, so their
 * arrays line up index by index.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.Arrays;

import org.jfree.chart.renderer.GrayPaintScale;
import org.jfree.chart.renderer.LookupPaintScale;
import org.jfree.chart.renderer.PaintScale;

public class ResultBin {
    /**
     * Read only by the constructor to classify the data; the frequency methods take their own
     * arrays.
     */
    private final Object[] values;
    /**
     * Distinct values for non-numeric data, where a value's position is its bin index; empty for
     * numeric data.
     */
    public Object[] uniqueValues;

    public double min;
    public double max;
    public double binSize;
    public int nbBin;
    public boolean isNumeric;
    public boolean isInteger;
    public boolean isColor;

    public ResultBin(Object[] values, String parameter, String group) {
        this(values, parameter, group, 0);
    }

    public ResultBin(Object[] values, String parameter, String group, int minNbBin) {
        this.values = values;
        this.isNumeric = Property.isNumeric(this.values);
        this.isInteger = this.isNumeric && Property.isInteger(this.values);
        this.isColor = Property.isColor(this.values);

        if (this.isNumeric) {
            Range r = ResultData.getRange(parameter);
            double[] v = Property.toDouble(this.values);
            // NaN bounds mean no fixed range for this parameter, so the data limits are widened to
            // whole numbers: data from 0.3 to 7.6 gives min 0 and max 8.
            this.min = Double.isNaN(r.min) ? (int) Math.floor(Geometry.min(v)) : r.min;
            this.max = Double.isNaN(r.max) ? (int) Math.ceil(Geometry.max(v)) : r.max;

            if (this.isInteger) { // all elements are integer
                // One bin per integer in the span: min 2 and max 6 ask for 5 bins, though getBin
                // decides the final count for the group.
                this.nbBin = ResultData.getBin(group, (int) (this.max - this.min) + 1);
            } else {
                double q1 = Geometry.lowerQuartile(v);
                double q3 = Geometry.higherQuartile(v);
                // Freedman-Diaconis width: twice the interquartile range scaled by the cube root
                // of the sample size.
                double fdBinWidth = 2 * (q3 - q1) * Math.pow(v.length, -1.0 / 3.0);
                // If every value sits at the quartiles the width is 0 and dividing by it gives
                // Infinity, which the int cast clamps to Integer.MAX_VALUE before getBin sees it.
                this.nbBin = ResultData.getBin(group, (int) Math.round((this.max - this.min) / fdBinWidth));
                // The minNbBin floor only applies on this non-integer path.
                this.nbBin = (minNbBin > 0 && this.nbBin < minNbBin) ? minNbBin : this.nbBin;
            }

            // The +1 lets max fall inside the last bin: min 2, max 6 and 5 bins give binSize 1, so
            // values 2 to 6 map to bins 0 to 4.
            this.binSize = ((this.max - this.min) + 1) / this.nbBin;
            this.uniqueValues = new Object[0];
        } else {
            // Categorical bins have width 1 and start at 0, so getValue returns the index itself.
            this.uniqueValues = ResultData.getUniqueObject(this.values, null, false, false, false);
            this.min = 0;
            this.max = this.uniqueValues.length;
            this.nbBin = this.uniqueValues.length;
            this.binSize = 1;
        }
    }

    /**
     * Non-numeric values are matched with equals in uniqueValues order; null or unmatched values
     * give -1, which the frequency methods skip.
     */
    public int getIndex(Object value) {
        if (value != null) {
            if (this.isNumeric) {
                return getIndex(Property.toDouble(value));
            }
            if (this.uniqueValues != null) {
                for (int i = 0; i < this.uniqueValues.length; i++) {
                    if (this.uniqueValues[i] != null && this.uniqueValues[i].equals(value)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Values below min or at or above max are clamped into the first or last bin, so no finite
     * value is lost; NaN fails both tests and is cast to bin 0.
     */
    public int getIndex(double value) {
        if (value < this.min) {
            return 0;
        }
        if (value >= this.max) {
            return this.nbBin - 1;
        }
        return (int) ((value - this.min) / this.binSize);
    }

    /**
     * Lower edge of a numeric bin, or the index for categorical bins.
     */
    public double getValue(int index) {
        if (this.isNumeric) {
            return this.min + index * this.binSize;
        }
        return index;
    }

    /**
     * Nulls and unmatched values are skipped and not counted, so normalized frequencies sum to 1
     * over the values that were counted; if none were counted, every entry becomes 0/0, which is
     * NaN.
     */
    public double[] getFrequencies(Object[] values, boolean normalize) {
        double[] frequencies = new double[this.nbBin];
        double count = 0;
        Arrays.fill(frequencies, 0);
        for (Object value : values) {
            if (value != null) {
                int idx = getIndex(value);
                if (idx >= 0 && idx < frequencies.length) {
                    frequencies[idx]++;
                    count++;
                }
            }
        }
        if (normalize) {
            for (int i = 0; i < frequencies.length; i++) {
                frequencies[i] /= count;
            }
        }
        return frequencies;
    }

    /**
     * Every value lands in a bin here because getIndex(double) never returns -1.
     */
    public double[] getFrequencies(double[] values, boolean normalize) {
        double[] frequencies = new double[this.nbBin];
        double count = 0;
        Arrays.fill(frequencies, 0);
        for (int i = 0; i < values.length; i++) {
            int idx = getIndex(values[i]);
            if (idx >= 0 && idx < frequencies.length) {
                frequencies[idx]++;
                count++;
            }
        }
        if (normalize) {
            for (int i = 0; i < frequencies.length; i++) {
                frequencies[i] /= count;
            }
        }
        return frequencies;
    }

    public double[] getBinValue() {
        double[] binValue = new double[this.nbBin];
        for (int i = 0; i < this.nbBin; i++) {
            // Bin centre: with min 0 and binSize 3, the values are 1.5, 4.5, 7.5 and so on.
            binValue[i] = getValue(i) + this.binSize / 2;
        }
        return binValue;
    }

    public int getBinCount() {
        return this.nbBin;
    }

    public boolean isNumeric() {
        return this.isNumeric;
    }

    public boolean isInteger() {
        return this.isInteger;
    }

    public LookupPaintScale getPaintScale(int series) {
        return getPaintScale(series, false);
    }

    public LookupPaintScale getPaintScale(int series, boolean shiftBin) {
        // Series 0 of colour-valued data is painted with the data's own colours; otherwise a
        // palette of nbBin colours comes from ResultChart.getColors.
        Color[] colors = this.isColor && series == 0 ? Property.toColor(this.uniqueValues)
                : ResultChart.getColors(series, this.nbBin);
        return getPaintScale(colors, shiftBin);
    }

    public LookupPaintScale getPaintScale(Color[] colors, boolean shiftBin) {
        // When shiftBin is set for categorical data, each entry sits at i + 0.5 on a 0.5 to nbBin
        // + 0.5 scale; -1, the index for unmatched values, and Double.MAX_VALUE are given
        // transparent paint.
        LookupPaintScale lut = (!this.isNumeric && shiftBin)
                ? new LookupPaintScale(0.5, this.nbBin + 0.5, Color.white)
                : new LookupPaintScale(0, this.nbBin, Color.white);
        lut.add(-1, MJ.TRANSPARENT);
        lut.add(Double.MAX_VALUE, MJ.TRANSPARENT);
        // Pads with nulls when there are fewer colours than bins, and the nulls are then painted
        // green; extra colours are dropped.
        Color[] palette = Arrays.copyOf(colors, this.nbBin);
        for (int i = 0; i < this.nbBin; i++) {
            Color color = palette[i] != null ? palette[i] : Color.GREEN;
            if (!this.isNumeric && shiftBin) {
                lut.add(i + 0.5, color);
            } else {
                lut.add(i, color);
            }
        }
        return lut;
    }

    public PaintScale getPaintScale(String channel) {
        return getPaintScale(channel, false);
    }

    public PaintScale getPaintScale(String channel, boolean shiftBin) {
        // A grey ramp over min to max, whatever the channel or shift.
        return new GrayPaintScale(this.min, this.max);
    }

    public String[] getLegend() {
        // nbBin + 1 entries: numeric data gets every bin edge, including the upper edge of the
        // last bin, and whole edges print without decimals; categorical data puts value i at entry
        // i + 1.
        String[] legend = new String[this.nbBin + 1];
        DecimalFormat df = new DecimalFormat("0.00");
        for (int i = 0; i <= this.nbBin; i++) {
            if (this.isNumeric) {
                final double value = getValue(i);
                legend[i] = Property.isInteger(value) ? Integer.toString((int) value) : df.format(value);
            } else if (i + 1 < legend.length) {
                legend[i + 1] = i < this.uniqueValues.length ? this.uniqueValues[i].toString() : "";
            }
        }
        return legend;
    }
}
