package iu.ducret.MicrobeJ;

import ij.gui.Overlay;
import ij.gui.TextRoi;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A labelled mark put on a trajectory at one time point (e.g. flag "1" at the frame a cell
 * divides). Two flags are equal when their labels are.
 */
public class Flag implements Serializable {

    private final String label;
    private final Color color;
    private static final int FONT_SIZE = 9;
    private static final long serialVersionUID = 1L;

    public Flag(String label, Color color) {
        this.label = label != null ? label : "";
        // Without a colour, the flag is green.
        this.color = color != null ? color : Color.green;
    }

    /**
     * Draws the flags one beside the other, to the upper right of (x, y), at the 0-based channel,
     * slice and frame given (a negative channel puts them on every channel).
     */
    public static void setToOverlay(ArrayList<Flag> flags, Overlay overlay, double x, double y, int channel, int slice, int frame) {
        Font font = new Font("SansSerif", Font.BOLD, FONT_SIZE);
        // The first flag starts 2 pixels to the right of x.
        double offset = 2;
        for (Flag flag : flags) {
            // The baseline sits FONT_SIZE + 2 above y, so the text lies above the point.
            TextRoi roi = new TextRoi(x + offset, y - FONT_SIZE - 2, flag.label, font);
            roi.setStrokeColor(flag.color);
            // ImageJ positions are 1-based; a channel of -1 becomes 0, meaning all channels.
            roi.setPosition(channel + 1, slice + 1, frame + 1);
            overlay.add(roi);
            // The next flag starts after this text's width plus a 2-pixel gap.
            offset += roi.getFloatWidth() + 2;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Colour is ignored, so two flags with the same label are duplicates.
        return o instanceof Flag && ((Flag) o).label.equals(label);
    }

    @Override
    public int hashCode() {
        return label.hashCode();
    }

    @Override
    public String toString() {
        return label;
    }
}
