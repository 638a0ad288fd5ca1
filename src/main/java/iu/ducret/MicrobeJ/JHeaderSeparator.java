package iu.ducret.MicrobeJ;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPopupMenu;

/**
 * A thin one-line separator between groups of menu items, in the border colour.
 */
public class JHeaderSeparator extends JPopupMenu.Separator {

    private static final long serialVersionUID = 1L;

    @Override
    public Dimension getPreferredSize() {
        // Width 0 leaves the width to the menu layout. The line is drawn at the middle of the 5
        // pixels.
        return new Dimension(0, 5);
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(MJ.BORDER);
        // Inset by 2 pixels at each end.
        g.drawLine(2, getHeight() / 2, getWidth() - 2, getHeight() / 2);
    }
}
