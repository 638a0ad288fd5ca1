package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import ij.plugin.Colors;

/**
 * Turns a button into a colour picker: the button shows the colour as a swatch; a click offers
 * the ImageJ colours, "none" (fully transparent) and a colour chooser. Only a colour the user
 * picks is reported to the listeners; setColor is silent.
 */
public class ColorSelector {

    private final JButton button;
    private final ArrayList<ColorSelectorListener> listeners = new ArrayList<>();
    /**
     * The colour shown until setColor or a pick changes it.
     */
    private Color color = Color.green;

    public ColorSelector(JButton button) {
        this.button = button;
        button.setIcon(new Swatch());
        button.addActionListener(e -> showMenu());
    }

    private void showMenu() {
        JPopupMenu menu = new JPopupMenu();
        for (String name : Colors.colors) {
            // A name that does not decode is shown as black.
            Color c = Colors.decode(name, Color.black);
            JMenuItem item = new JMenuItem(name, new Swatch(c));
            item.addActionListener(e -> pick(c));
            menu.add(item);
        }
        JMenuItem none = new JMenuItem("none", new Swatch(MJ.TRANSPARENT));
        // "none" keeps the current RGB and only sets alpha to 0, so the colour is still known
        // after it is hidden.
        none.addActionListener(e -> pick(new Color(color.getRed(), color.getGreen(), color.getBlue(), 0)));
        menu.add(none);
        JMenuItem more = new JMenuItem("More...");
        more.addActionListener(e -> {
            Color c = JColorChooser.showDialog(button, "Color", color);
            // A cancelled chooser returns null; nothing is picked or reported.
            if (c != null)
                pick(c);
        });
        menu.add(more);
        menu.show(button, 0, button.getHeight());
    }

    private void pick(Color c) {
        // The colour is stored before the listeners run, so a listener that calls getColor sees
        // the new colour.
        setColor(c);
        for (ColorSelectorListener l : listeners)
            l.selectColor(c);
    }

    public Color getColor() {
        return color;
    }

    /**
     * null is ignored, and the previous colour stays.
     */
    public void setColor(Color color) {
        if (color != null) {
            this.color = color;
            button.repaint();
        }
    }

    public void setEnabled(boolean enabled) {
        button.setEnabled(enabled);
    }

    public void addColorSelectorListener(ColorSelectorListener listener) {
        listeners.add(listener);
    }

    /**
     * A square of the colour (the selector's current one when none is given); a transparent
     * colour is drawn as a crossed-out square.
     */
    private class Swatch implements Icon {

        private final Color fixed;

        Swatch() {
            this(null);
        }

        Swatch(Color fixed) {
            this.fixed = fixed;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // With no fixed colour the swatch follows the selector's current colour, so the button
            // icon changes on repaint.
            Color col = fixed != null ? fixed : color;
            // An alpha of 0 draws a diagonal line instead of a fill. A disabled button shows its
            // fill in light grey.
            if (col.getAlpha() > 0) {
                g.setColor(c.isEnabled() ? col : Color.lightGray);
                g.fillRect(x, y, getIconWidth(), getIconHeight());
            } else {
                g.setColor(Color.gray);
                g.drawLine(x, y + getIconHeight() - 1, x + getIconWidth() - 1, y);
            }
            g.setColor(Color.gray);
            g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
        }

        @Override
        public int getIconWidth() {
            return 12;
        }

        @Override
        public int getIconHeight() {
            return 12;
        }
    }
}
