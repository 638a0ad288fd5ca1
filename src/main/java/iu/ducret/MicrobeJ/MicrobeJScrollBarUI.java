/*
 * Draws a thin flat scroll bar. Both arrow buttons are replaced by zero-sized buttons so the track
 * takes the whole length, the cross-axis thickness is forced to 10 pixels, and the track and thumb
 * are filled with flat colours.
 */
package iu.ducret.MicrobeJ;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Thin scroll bar without arrow buttons: a flat thumb in the border colour on a light track.
 */
public class MicrobeJScrollBarUI extends BasicScrollBarUI {

    @Override
    protected JButton createDecreaseButton(int orientation) {
        return emptyButton();
    }

    @Override
    protected JButton createIncreaseButton(int orientation) {
        return emptyButton();
    }

    /**
     * The basic UI still creates and lays out these buttons; zero preferred, minimum and maximum
     * sizes make them take no room.
     */
    private static JButton emptyButton() {
        JButton b = new JButton();
        Dimension zero = new Dimension(0, 0);
        b.setPreferredSize(zero);
        b.setMinimumSize(zero);
        b.setMaximumSize(zero);
        return b;
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        Dimension d = super.getPreferredSize(c);
        // Only the cross axis changes: a vertical bar keeps its preferred height and becomes 10
        // wide, a horizontal one keeps its width and becomes 10 high.
        return scrollbar.getOrientation() == javax.swing.JScrollBar.VERTICAL ? new Dimension(10, d.height) : new Dimension(d.width, 10);
    }

    @Override
    protected void paintTrack(Graphics g, JComponent c, Rectangle r) {
        g.setColor(MJ.BACKGROUND);
        g.fillRect(r.x, r.y, r.width, r.height);
    }

    @Override
    protected void paintThumb(Graphics g, JComponent c, Rectangle r) {
        // Nothing is drawn for an empty thumb rectangle or a disabled bar, leaving only the track.
        if (!r.isEmpty() && scrollbar.isEnabled()) {
            g.setColor(isDragging ? MJ.BORDER_RAISED : MJ.BORDER);
            // A 2-pixel margin on each side leaves a strip of track around the thumb; isDragging
            // switches to the darker colour while the thumb is being dragged.
            g.fillRect(r.x + 2, r.y + 2, r.width - 4, r.height - 4);
        }
    }
}
