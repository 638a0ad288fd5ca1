/*
 * Holds a numeric value plus per-channel statistics and optional fraction sub-values, naming them
 * by position as "ch1", "ch2" and so on, and "half1" through "pole2". get resolves dotted keys by
 * sending the prefix to a channel or fraction and the rest to that entry, falling back to
 * FloatValue.
 */
package iu.ducret.MicrobeJ;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IntensityValue extends FloatValue {

    private final Statistics[] channels;
    private final IntensityValue[] fractions;
    public final static String[] LABELS = new String[]{"ch1", "ch2", "ch3", "ch4"};
    public final static String[] LABELS_FRACTION = new String[]{"half1", "half2", "side1", "side2", "pole1", "pole2"};
    public final static String[] LABELS_FRACTION_2 = new String[]{"h1", "h2", "s1", "s2", "p1", "p2"};
    public final static String CHANNEL_ABBREVIATION = "ch";

    public IntensityValue(double value, Signal[] channels) {
        this(value, channels, null);
    }

    public IntensityValue(double value, Signal[] channels, IntensityValue[] fractions) {
        super(value);
        this.channels = channels != null ? Arrays.copyOf(channels, channels.length) : new Statistics[0];
        for (int i = 0; i < this.channels.length; i++) {
            this.channels[i].setName(CHANNEL_ABBREVIATION + (i + 1));
        }
        this.fractions = fractions != null ? Arrays.copyOf(fractions, fractions.length) : new IntensityValue[0];
        for (int i = 0; i < this.fractions.length; i++) {
            if (this.fractions[i] != null) {
                // Fraction names follow array position, so index 0 is always "half1".
                this.fractions[i].setName(LABELS_FRACTION[i]);
            }
        }
    }

    @Override
    public Object get(String key) {
        if (key.startsWith(CHANNEL_ABBREVIATION)) {
            String name = key.contains(".") ? key.substring(0, key.indexOf(".")) : key;
            for (int i = 0; i < this.channels.length; i++) {
                if (i < LABELS.length && LABELS[i].equals(name)) {
                    // Example: "ch2.mean" selects channels[1] and asks it for "mean"; only the
                    // first four channels can be reached by name.
                    return key.contains(".") ? this.channels[i].get(key.substring(key.indexOf(".") + 1)) : this.channels[i];
                }
            }
        } else {
            for (int i = 0; i < LABELS_FRACTION.length; i++) {
                if (key.startsWith(LABELS_FRACTION[i]) && i < this.fractions.length && this.fractions[i] != null) {
                    // Fractions are IntensityValue objects themselves, so "pole1.ch1.mean"
                    // resolves through fractions[4] to its first channel.
                    return key.contains(".") ? this.fractions[i].get(key.substring(key.indexOf(".") + 1)) : this.fractions[i];
                }
            }
        }
        return super.get(key);
    }

    @Override
    public String[] getLabels() {
        List<String> k = new ArrayList();
        if (this.channels.length > 0) {
            // Adds all four channel labels whenever at least one channel exists, whatever the
            // actual count.
            k.addAll(Arrays.asList(LABELS));
        }
        for (int i = 0; i < this.fractions.length; i++) {
            if (this.fractions[i] != null) {
                k.add(LABELS_FRACTION[i]);
            }
        }
        return k.toArray(new String[0]);
    }
}
