package iu.ducret.MicrobeJ;

import java.awt.Graphics;
import java.awt.Polygon;

import javax.swing.JComponent;

/**
 * Button holding several tools (see JButtonWheelListener), marked by a small dark triangle in its
 * bottom-right corner while enabled.
 */
public class MicrobeJMultiButtonUI extends MicrobeJButtonUI {

    @Override
    public void paint(Graphics g, JComponent c) {
        super.paint(g, c);
        if (c.isEnabled()) {
            // The corner sits two pixels in from the bottom-right edge, inside the border. For a
            // 30 by 20 button the points are (28,18), (28,13) and (23,18).
            int w = c.getWidth() - 2, h = c.getHeight() - 2, depth = 5;
            g.setColor(java.awt.Color.DARK_GRAY);
            g.fillPolygon(new Polygon(new int[]{w, w, w - depth}, new int[]{h, h - depth, h}, 3));
        }
    }
}
