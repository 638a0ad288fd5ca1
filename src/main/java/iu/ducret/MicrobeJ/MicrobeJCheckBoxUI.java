/*
 * Replaces the default check box icon with an 11-pixel square painted in code and returned by
 * getDefaultIcon. installUI turns rollover on, so the icon's border can react to the mouse, and
 * makes the box transparent so only the square and the label are drawn over the parent.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicCheckBoxUI;

/**
 * Plain check box: a white square with a thin border and a dark tick when selected, greyed when
 * disabled.
 */
public class MicrobeJCheckBoxUI extends BasicCheckBoxUI {

    private static final int SIZE = 11;

    /**
     * One icon per UI instance; it reads all state from the button passed to paintIcon.
     */
    private final Icon box = new Icon() {
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            AbstractButton b = (AbstractButton) c;
            g.setColor(b.isEnabled() ? Color.white : MJ.BACKGROUND);
            g.fillRect(x, y, SIZE, SIZE);
            // The rollover state only changes because installUI enables rollover on the button.
            g.setColor(b.getModel().isRollover() ? MJ.BORDER_RAISED : MJ.BORDER);
            // drawRect covers width plus one pixels, so SIZE - 1 keeps the outline on the edge of
            // the 11 by 11 square filled above.
            g.drawRect(x, y, SIZE - 1, SIZE - 1);
            if (b.isSelected()) {
                g.setColor(b.isEnabled() ? Color.darkGray : Color.gray);
                // Two pairs of parallel strokes, a short one down to (4,7)/(4,8) and a long one up
                // to (8,3)/(8,4), each pair one pixel apart to make the tick two pixels thick.
                g.drawLine(x + 2, y + 5, x + 4, y + 7);
                g.drawLine(x + 2, y + 6, x + 4, y + 8);
                g.drawLine(x + 4, y + 7, x + 8, y + 3);
                g.drawLine(x + 4, y + 8, x + 8, y + 4);
            }
        }

        @Override
        public int getIconWidth() {
            return SIZE;
        }

        @Override
        public int getIconHeight() {
            return SIZE;
        }
    };

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        ((AbstractButton) c).setRolloverEnabled(true);
        c.setOpaque(false);
    }

    @Override
    public Icon getDefaultIcon() {
        return box;
    }
}
