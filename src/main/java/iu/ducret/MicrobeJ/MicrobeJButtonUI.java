/*
 * Styles buttons with two line borders and a fill. A mouse listener swaps between the borders when
 * the pointer enters or leaves, and the paint override fills the inside before the basic text and
 * icon painting. installUI applies the lowered border, the background and the listener;
 * uninstallUI removes the listener again. Subclasses replace borderLowered in their constructor,
 * before installUI applies it.
 */
package iu.ducret.MicrobeJ;

import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Plain flat button: a thin border that darkens under the mouse, a light fill while pressed or
 * selected (toggle buttons).
 */
public class MicrobeJButtonUI extends BasicButtonUI {

    private final Border borderRaised = BorderFactory.createLineBorder(MJ.BORDER_RAISED);
    /**
     * Protected and not final so a subclass constructor can replace it; it must be set before
     * installUI, which is where it is applied.
     */
    protected Border borderLowered = BorderFactory.createLineBorder(MJ.BORDER);

    /**
     * One listener per UI instance. It is added in installUI and removed in uninstallUI, so a UI
     * shared by several buttons puts the same listener on each.
     */
    private final MouseListener hover = new MouseAdapter() {
        @Override
        public void mouseEntered(MouseEvent e) {
            setRaised((JComponent) e.getComponent(), true);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            setRaised((JComponent) e.getComponent(), false);
        }
    };

    private void setRaised(JComponent c, boolean raised) {
        // A disabled button keeps its current border, so hovering never highlights a control that
        // cannot be clicked.
        if (c.isEnabled()) {
            c.setBorder(raised ? borderRaised : borderLowered);
            c.repaint();
        }
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        c.setBorder(borderLowered);
        c.setBackground(MJ.BACKGROUND);
        ((AbstractButton) c).setFocusPainted(false);
        c.addMouseListener(hover);
    }

    @Override
    public void uninstallUI(JComponent c) {
        super.uninstallUI(c);
        c.removeMouseListener(hover);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        ButtonModel model = ((AbstractButton) c).getModel();
        // The pressed fill needs both armed and pressed: dragging off the button while holding the
        // mouse disarms it, and the fill disappears until the pointer comes back.
        if (model.isSelected() || (model.isArmed() && model.isPressed())) {
            g.setColor(MJ.BORDER);
            // Inset by one pixel on every side so the one-pixel line border stays visible around
            // the fill; drawn before super.paint so text and icon end up on top.
            g.fillRect(1, 1, c.getWidth() - 2, c.getHeight() - 2);
        }
        super.paint(g, c);
    }
}
