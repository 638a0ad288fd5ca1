package iu.ducret.MicrobeJ;

import java.io.Serializable;

/**
 * A closed interval [min, max]. NaN ends are open, so a range of NaN..NaN holds every value.
 * Written as text "min-max", where "min"/"max" stand for the open ends (e.g. "0-max", "-5--2").
 * An inactive range holds every value.
 */
public class Range implements Serializable {

    public double min;
    public double max;
    private boolean active = true;
    private static final long serialVersionUID = 1L;

    /**
     * An unset range (NaN ends), which holds every value.
     */
    public Range() {
        this(Double.NaN, Double.NaN);
    }

    public Range(double min, double max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Parses "a-b", "a" (a..a), "a-" or "a-max" (a..Double.MAX_VALUE), "min-b" (0..b). Text that
     * is not a range gives 0..Double.MAX_VALUE.
     */
    public Range(String text) {
        // These defaults stand when the text is not a range.
        this(0, Double.MAX_VALUE);
        String[] s = split(text);
        if (s != null) {
            // An open start reads as 0 here, not as NaN.
            min = s[0].isEmpty() || s[0].equals("min") ? 0 : Double.parseDouble(s[0]);
            // No separator makes a single-value range: "5" gives 5..5, while "5-" gives
            // 5..Double.MAX_VALUE.
            max = s[1] == null ? min : (s[1].isEmpty() || s[1].equals("max") ? Double.MAX_VALUE : Double.parseDouble(s[1]));
        }
    }

    /**
     * Splits the text at the "-" between both ends; the second entry is null without separator.
     * Returns null when either end is neither a number, "min"/"max" nor empty.
     */
    static String[] split(String text) {
        if (text == null) {
            return null;
        }
        // Spaces are dropped, so "2 - 10" reads like "2-10".
        String t = text.replace(" ", "");
        if (t.isEmpty()) {
            return null;
        }
        int sep = -1;
        // Starting at the second character keeps a leading minus as a sign. A '-' after '-', 'e'
        // or 'E' is a sign too: "-5--2" splits into "-5" and "-2", and "1e-3-2" into "1e-3" and
        // "2".
        for (int i = 1; i < t.length(); i++) {
            char p = t.charAt(i - 1);
            if (t.charAt(i) == '-' && p != '-' && p != 'e' && p != 'E') {
                sep = i;
                break;
            }
        }
        String[] s = sep < 0 ? new String[]{t, null} : new String[]{t.substring(0, sep), t.substring(sep + 1)};
        boolean first = s[0].equals("min") || (s[0].isEmpty() && sep >= 0) || Property.isNumeric(s[0]);
        boolean second = s[1] == null || s[1].isEmpty() || s[1].equals("max") || Property.isNumeric(s[1]);
        return first && second ? s : null;
    }

    /**
     * True when the text reads as a range or a single number ("2-5", "0-max", "3").
     */
    public static boolean isRange(String text) {
        return split(text) != null;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public boolean contains(double value) {
        // NaN ends accept every value, but a NaN value passes only when both ends are NaN.
        return !active || ((Double.isNaN(min) || value >= min) && (Double.isNaN(max) || value <= max));
    }

    /**
     * True when all the values the statistics sum up (their min and max) lie in the range.
     */
    public boolean contains(Stat stat) {
        // Null statistics are accepted.
        return !active || stat == null || (contains(stat.min) && contains(stat.max));
    }

    /**
     * True when the range narrows the default 0..Double.MAX_VALUE on either side.
     */
    public boolean isNotMax() {
        // NaN ends compare false, so an unset range does not count as narrowed.
        return min > 0 || max < Double.MAX_VALUE;
    }

    @Override
    public String toString() {
        // Output reads back through split: -5..-2 gives "-5--2" and 2..Double.MAX_VALUE gives
        // "2-max".
        return toString(min, "min") + "-" + (max >= Double.MAX_VALUE ? "max" : toString(max, "max"));
    }

    private static String toString(double v, String open) {
        // Whole values below 1e15 print without decimals; 2.5 prints "2.5".
        return Double.isNaN(v) ? open : (v == Math.rint(v) && Math.abs(v) < 1e15 ? Long.toString((long) v) : Double.toString(v));
    }
}
