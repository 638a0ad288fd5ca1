package iu.ducret.MicrobeJ;

import java.util.Arrays;

/**
 * Float value holding several numbers (one per channel, say), labelled from 1; the cell shows the
 * first one.
 */
public class FloatMultiValue extends FloatValue {

    private static final long serialVersionUID = 1L;
    private final float[] values;

    public FloatMultiValue(float[] values) {
        // The cell shows the first value, or NaN when there are none.
        super(values.length > 0 ? values[0] : Float.NaN);
        // Copied, so later changes to the caller's array do not reach this value.
        this.values = Arrays.copyOf(values, values.length);
    }

    public float get(int index) {
        // An index out of range gives NaN rather than throwing.
        return index >= 0 && index < values.length ? values[index] : Float.NaN;
    }

    public int getSize() {
        return values.length;
    }

    @Override
    public Object get(String label) {
        if (label != null) {
            String[] labels = getRawLabels();
            // Stops at the shorter of labels and values.
            for (int i = 0; i < labels.length && i < values.length; i++)
                if (label.equals(labels[i]))
                    return get(i);
            // Numeric labels are 1-based: "1" reads index 0; out of range gives NaN.
            if (Property.isNumeric(label))
                return get(Property.toInt(label) - 1);
        }
        // Any other key goes to the single value's lookup.
        return super.get(label);
    }

    public String[] getRawLabels() {
        String[] labels = new String[values.length];
        for (int i = 0; i < labels.length; i++)
            labels[i] = Integer.toString(i + 1);
        return labels;
    }

    @Override
    public String[] getLabels() {
        return getRawLabels();
    }
}
