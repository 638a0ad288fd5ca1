/*
 * Swing look-and-feel delegate that gives combo boxes a white background, a one-pixel line border
 * and a flat arrow button drawn in the program's colors. The delegate registers itself as mouse
 * listener in installUI and removes itself in uninstallUI; the border switches to the raised color
 * on press or hover and back on release or exit. When built with a positive cellHeight, list rows
 * get a fixed height and a popup listener resizes the popup scroller on each opening to the combo
 * width and to one row more than the item count.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.accessibility.Accessible;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.ComboPopup;

public class MicrobeJComboBoxUI extends BasicComboBoxUI implements MouseListener {

    protected Border m_borderRaised = BorderFactory.createLineBorder(MJ.BORDER_RAISED);
    protected Border m_borderLowered = BorderFactory.createLineBorder(MJ.BORDER);

    /**
     * createUI hands each combo box a new instance with cellHeight 0. The fixed-height
     * popup therefore needs an instance built with the int constructor.
     */
    private final int cellHeight;

    public MicrobeJComboBoxUI() {
        this.cellHeight = 0;
    }

    public MicrobeJComboBoxUI(int cellHeight) {
        this.cellHeight = cellHeight;
    }

    /**
     * Returns a fresh instance per combo box because BasicComboBoxUI keeps per-component state
     * such as comboBox and listBox.
     */
    public static ComponentUI createUI(JComponent c) {
        return new MicrobeJComboBoxUI();
    }

    public void installUI(JComponent c) {
        super.installUI(c);
        c.setBorder(m_borderLowered);
        c.setBackground(Color.white);
        c.addMouseListener(this);
        // listBox is created by super.installUI, so the fixed height and popup listener can only
        // be set after that call.
        if (cellHeight > 0) {
            if (listBox != null) {
                listBox.setFixedCellHeight(cellHeight);
                comboBox.addPopupMenuListener(new CustomComboBoxPopupMenuListener());
            }
        }
    }

    public class CustomComboBoxPopupMenuListener implements PopupMenuListener {

        @Override
        public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
            final JComboBox cb = (JComboBox) e.getSource();
            // For BasicComboBoxUI, accessible child 0 is the popup; anything else leaves the popup
            // size untouched.
            final Accessible a = cb.getUI().getAccessibleChild(cb, 0);
            if (!(a instanceof JPopupMenu)) {
                return;
            }
            final JPopupMenu p = (JPopupMenu) a;
            // The popup's first component is its scroller, whose size decides the visible popup
            // height.
            if (p.getComponent(0) instanceof JScrollPane) {
                final JScrollPane s = (JScrollPane) p.getComponent(0);
                if (p instanceof ComboPopup){
                    Dimension preferredSize = ((ComboPopup) p).getList().getPreferredSize();
                    preferredSize.width = cb.getWidth();
                    // E.g. 5 items at cellHeight 18 give 108 pixels, one spare row; the equal
                    // preferred, minimum and maximum sizes pin the scroller to it.
                    preferredSize.height = (cb.getItemCount() + 1) * cellHeight;
                    s.setPreferredSize(preferredSize);
                    s.setMaximumSize(preferredSize);
                    s.setMinimumSize(preferredSize);
                }
            }
        }

        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {

        }

        @Override
        public void popupMenuCanceled(PopupMenuEvent e) {

        }
    }

    public void uninstallUI(JComponent c) {
        super.uninstallUI(c);
        c.removeMouseListener(this);
    }

    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Disabled boxes keep their border; releasing the button sets the lowered border even while
     * the pointer is still over the box.
     */
    public void mousePressed(MouseEvent e) {
        JComponent b = (JComponent) e.getComponent();
        if (b.isEnabled()) {
            b.setBorder(m_borderRaised);
            b.repaint();
        }
    }

    public void mouseReleased(MouseEvent e) {
        JComponent b = (JComponent) e.getComponent();
        if (b.isEnabled()) {
            b.setBorder(m_borderLowered);
            b.repaint();
        }
    }

    public void mouseEntered(MouseEvent e) {
        JComponent b = (JComponent) e.getComponent();
        if (b.isEnabled()) {
            b.setBorder(m_borderRaised);
            b.repaint();
        }
    }

    public void mouseExited(MouseEvent e) {
        JComponent b = (JComponent) e.getComponent();
        if (b.isEnabled()) {
            b.setBorder(m_borderLowered);
            b.repaint();
        }
    }

    /**
     * The arrow button uses MJ.BACKGROUND for all four colors, and paintTriangle is replaced so
     * the arrow is drawn pixel row by row.
     */
    protected JButton createArrowButton() {
        BasicArrowButton btn = new BasicArrowButton(
                BasicArrowButton.SOUTH, MJ.BACKGROUND, MJ.BACKGROUND,
                MJ.BACKGROUND, MJ.BACKGROUND) {
                    public void paintTriangle(Graphics g, int x, int y,
                            int size, int direction, boolean isEnabled) {
                        Color oldColor = g.getColor();
                        // Size is at least 2, and mid is the center column: size 4 gives mid 2.
                        int max = Math.max(size, 2);
                        int mid = max / 2;
                        // The origin moves to the arrow's corner and is moved back with the color
                        // restored at the end, so the Graphics is left as received.
                        g.translate(x, y);
                        g.setColor(isEnabled ? Color.black : Color.gray);
                        switch (direction) {
                            case NORTH:
                                int i = 0;
                                // Each row i spans mid-i to mid+i, widening downward; a disabled
                                // arrow adds a black line one row past the last, starting two
                                // pixels further right.
                                for (i = 0; i < max; i++) {
                                    g.drawLine(mid - i, i, mid + i, i);
                                }
                                if (!isEnabled) {
                                    g.setColor(Color.black);
                                    g.drawLine(mid - i + 2, i, mid + i, i);
                                }
                                break;
                            case SOUTH:
                                int j = 0;
                                // Rows shrink from width 2*(max-1)+1 at the top to one pixel: size
                                // 4 draws x -1..5, 0..4, 1..3 and 2..2 on rows 0 to 3.
                                for (int row = max - 1; row >= 0; row--) {
                                    g.drawLine(mid - row, j, mid + row, j);
                                    j++;
                                }
                                break;
                            case WEST:
                                int k = 0;
                                for (k = 0; k < max; k++) {
                                    g.drawLine(k, mid - k, k, mid + k);
                                }
                                if (!isEnabled) {
                                    g.setColor(Color.black);
                                    g.drawLine(k, mid - k + 2, k, mid + k);
                                }
                                break;
                            case EAST:
                                // A disabled right arrow first draws a black copy offset by (1,1),
                                // then the gray arrow over it, giving a shadow.
                                if (!isEnabled) {
                                    g.translate(1, 1);
                                    g.setColor(Color.black);
                                    int offset = 0;
                                    for (int l = max - 1; l >= 0; l--) {
                                        g.drawLine(offset, mid - l, offset, mid + l);
                                        offset++;
                                    }
                                    g.translate(-1, -1);
                                    g.setColor(Color.gray);
                                }

                                int l = 0;
                                for (int m = max - 1; m >= 0; m--) {
                                    g.drawLine(l, mid - m, l, mid + m);
                                    l++;
                                }
                                break;
                            default:
                                break;
                        }
                        g.translate(-x, -y);
                        g.setColor(oldColor);
                    }
                };
        return btn;
    }
}
