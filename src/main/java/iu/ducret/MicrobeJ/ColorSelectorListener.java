package iu.ducret.MicrobeJ;

import java.awt.Color;

/**
 * Told when the user picks a colour with a ColorSelector.
 */
public interface ColorSelectorListener {

    /**
     * Called after the selector has stored the colour. setColor never calls it.
     */
    public void selectColor(Color color);
}
