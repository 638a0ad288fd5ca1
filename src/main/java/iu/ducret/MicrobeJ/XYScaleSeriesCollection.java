package iu.ducret.MicrobeJ;

import ij.plugin.LutLoader;

import java.awt.Color;
import java.awt.Paint;
import java.awt.image.IndexColorModel;
import java.io.Serializable;

import org.jfree.chart.renderer.PaintScale;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * XY series whose items carry a third value painted through an ImageJ lookup table stretched
 * over the bounds min..max. Values below min take the first colour, values above max the last.
 */
public class XYScaleSeriesCollection extends XYSeriesCollection {

    private final Color[] colors;
    /**
     * NaN until setBounds is called, so nothing is painted before the bounds are set.
     */
    private double min = Double.NaN, max = Double.NaN;
    private static final long serialVersionUID = 1L;

    public XYScaleSeriesCollection(String lut) {
        this.colors = getLutColors(lut);
    }

    /**
     * The 256 colours of the named ImageJ lookup table ("Fire", "Grays", ...); an unknown name
     * gives the gray ramp.
     */
    public static Color[] getLutColors(String name) {
        // Table names are looked up in lower case. When no table is found, cm stays null and the
        // gray ramp is used.
        IndexColorModel cm = name != null && !name.isEmpty() ? LutLoader.getLut(name.toLowerCase()) : null;
        Color[] c = new Color[256];
        for (int i = 0; i < 256; i++) {
            // Indexes past the table's size fall back to gray, so a shorter table still fills all
            // 256 entries.
            c[i] = cm != null && i < cm.getMapSize() ? new Color(cm.getRGB(i)) : new Color(i, i, i);
        }
        return c;
    }

    public void setBounds(double min, double max) {
        this.min = min;
        this.max = max;
        fireDatasetChanged();
    }

    /**
     * The colour of value z, or null when z is NaN or the bounds are not set (inverted or NaN).
     * With equal bounds every value takes the middle colour.
     */
    public Paint getPaint(double z) {
        if (Double.isNaN(z) || Double.isNaN(min) || Double.isNaN(max) || min > max) {
            return null;
        }
        // With min 10 and max 20, z = 15 gives fraction 0.5. That is colour index 128, because 0.5
        // × 255 = 127.5 rounds up.
        return getColor(colors, max > min ? (z - min) / (max - min) : 0.5);
    }

    /**
     * The colour at fraction f (0..1, clamped; NaN gives the first colour) of the table.
     */
    private static Color getColor(Color[] colors, double f) {
        // Clamping gives values outside the bounds the end colours instead of an index out of
        // range.
        return colors[Double.isNaN(f) ? 0 : (int) Math.round(Math.max(0, Math.min(1, f)) * (colors.length - 1))];
    }

    /**
     * The same colours as a JFreeChart paint scale over the current bounds, for a scale legend.
     */
    public PaintScale getPaintScale() {
        // Unset or inverted bounds give a 0..1 scale. Equal bounds b give b..b+1, so the span is
        // not zero.
        final double lower = Double.isNaN(min) || min > max ? 0 : min;
        final double upper = Double.isNaN(max) || min > max ? 1 : (max > min ? max : min + 1);
        return new ScalePaint(lower, upper, colors);
    }

    static class ScalePaint implements PaintScale, Serializable {

        private final double lower, upper;
        private final Color[] colors;
        private static final long serialVersionUID = 1L;

        ScalePaint(double lower, double upper, Color[] colors) {
            this.lower = lower;
            this.upper = upper;
            this.colors = colors;
        }

        @Override
        public double getLowerBound() {
            return lower;
        }

        @Override
        public double getUpperBound() {
            return upper;
        }

        @Override
        public Paint getPaint(double value) {
            // Same fraction and clamping as getPaint, so the legend and the cells agree for the
            // same bounds.
            return getColor(colors, (value - lower) / (upper - lower));
        }
    }
}
