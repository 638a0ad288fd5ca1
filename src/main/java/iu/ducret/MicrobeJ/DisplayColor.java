package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;

/**
 * How one overlay element is drawn: its colour, whether it is shown, and for labels and lines
 * the text, offset, font and thickness.
 */
public class DisplayColor implements Serializable {

    private static final long serialVersionUID = 1L;
    public Color color;
    public boolean active;
    public String name = "";
    public int offset;
    public Font font;
    public double thickness;

    public DisplayColor(Color color, boolean active) {
        this.color = color;
        this.active = active;
    }

    public Color getColor() {
        return color;
    }

    /**
     * The colour with the given alpha (0-255), e.g. a see-through copy of the rejected colour.
     */
    public Color getColor(int alpha) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
    }
}
