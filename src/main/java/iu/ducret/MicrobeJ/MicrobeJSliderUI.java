/*
 * Draws a flat slider: a one-pixel line through the middle of the track rectangle, a narrow filled
 * thumb, and no focus outline.
 */
package iu.ducret.MicrobeJ;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * Plain slider: a one-pixel track line and a small flat thumb in the border colour.
 */
public class MicrobeJSliderUI extends BasicSliderUI {

    public MicrobeJSliderUI(JSlider slider) {
        super(slider);
    }

    @Override
    public void paintTrack(Graphics g) {
        Rectangle t = trackRect;
        g.setColor(MJ.BORDER);
        // The line runs along the slider's axis at the midpoint of the cross axis; for example, a
        // track 20 high at y 5 gives a line at y 15.
        if (slider.getOrientation() == JSlider.HORIZONTAL)
            g.drawLine(t.x, t.y + t.height / 2, t.x + t.width, t.y + t.height / 2);
        else
            g.drawLine(t.x + t.width / 2, t.y, t.x + t.width / 2, t.y + t.height);
    }

    @Override
    public void paintThumb(Graphics g) {
        Rectangle r = thumbRect;
        g.setColor(slider.isEnabled() ? MJ.BORDER_RAISED : MJ.BORDER);
        // Half the thumb rectangle wide and centred, 2 pixels short at top and bottom; for
        // example, width 11 gives a fill 5 wide, starting 2 pixels in.
        g.fillRect(r.x + r.width / 4, r.y + 2, r.width / 2, r.height - 4);
    }

    @Override
    public void paintFocus(Graphics g) {
    }
}
