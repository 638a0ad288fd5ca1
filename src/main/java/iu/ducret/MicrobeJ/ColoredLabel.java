package iu.ducret.MicrobeJ;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.Serializable;

/**
 * A name with its colour: an association type, or a series of a chart with its index in the
 * dataset, whether it is drawn, and its outline and line thickness.
 */
public class ColoredLabel implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String name;
    private final Color color;
    /**
     * 0 until setIndex is called.
     */
    private int index;
    private boolean active = true;
    private float outline = 1, thickness = 1;

    public ColoredLabel(String name, Color color) {
        // null becomes "" or black, so toString and getColor never return null.
        this.name = name != null ? name : "";
        this.color = color != null ? color : Color.black;
    }

    public Color getColor() {
        return color;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isActive() {
        return active;
    }

    public float getOutline() {
        return outline;
    }

    public float getThickness() {
        return thickness;
    }

    public BasicStroke getBasicStroke() {
        // A new stroke of the current thickness on each call; outline plays no part in it.
        return new BasicStroke(thickness);
    }

    @Override
    public String toString() {
        return name;
    }
}
