/*
 * Button delegate that draws a matte border on the top, bottom and right sides only, switching
 * between the raised and lowered border colors on mouse press, release, enter and exit. One shared
 * instance serves every button created through createUI; it registers itself as mouse listener on
 * each button and acts on the event's component. A separately built instance with multi set also
 * paints a small dark-gray triangle in the lower-right corner of enabled buttons.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

public class MicrobeJMenuRightButtonUI extends BasicButtonUI implements
    MouseListener
{
  protected Border m_borderRaised = BorderFactory.createMatteBorder(1, 0, 1, 1,
      MJ.BORDER_RAISED);
  protected Border m_borderLowered = BorderFactory.createMatteBorder(1, 0, 1, 1,
      MJ.BORDER);
  private final boolean multi;

  public MicrobeJMenuRightButtonUI()
  {
    this(false);
  }

  public MicrobeJMenuRightButtonUI(boolean multi)
  {
    this.multi = multi;
  }

  /**
   * Sharing is possible because the handlers act on e.getComponent() and keep no per-button state;
   * this instance has multi false.
   */
  private static final MicrobeJMenuRightButtonUI m_buttonUI = new MicrobeJMenuRightButtonUI();

  public static ComponentUI createUI(JComponent c)
  {
    return m_buttonUI;
  }

  public void installUI(JComponent c)
  {
    super.installUI(c);
    c.setBorder(m_borderLowered);
    c.addMouseListener(this);
  }

  public void uninstallUI(JComponent c)
  {
    super.uninstallUI(c);
    c.removeMouseListener(this);
  }

  @Override
  public void paint(Graphics g, JComponent c)
  {
    super.paint(g, c);
    if (multi) {
      // The triangle sits two pixels in from the bottom-right: on a 30x20 button its corners are
      // (28,18), (28,13) and (23,18).
      Dimension d = ((AbstractButton) c).getSize();
      g.setColor(MJ.BORDER);
      int depth = 5;
      int width = d.width - 2;
      int height = d.height - 2;
      if (c.isEnabled()) {
        g.setColor(Color.DARK_GRAY);
        Polygon p = new Polygon();
        p.addPoint(width, height);
        p.addPoint(width, height - depth);
        p.addPoint(width - depth, height);
        p.addPoint(width, height);
        g.fillPolygon(p);
      }
    }
  }

  public void mouseClicked(MouseEvent e)
  {
  }

  /**
   * A disabled button keeps its border on any mouse event.
   */
  public void mousePressed(MouseEvent e)
  {
    JComponent b = (JComponent) e.getComponent();
    if (b.isEnabled()) {
      b.setBorder(m_borderRaised);
      b.repaint();
    }
  }

  public void mouseReleased(MouseEvent e)
  {
    JComponent b = (JComponent) e.getComponent();
    if (b.isEnabled()) {
      b.setBorder(m_borderLowered);
      b.repaint();
    }
  }

  public void mouseEntered(MouseEvent e)
  {
    JComponent b = (JComponent) e.getComponent();
    if (b.isEnabled()) {
      b.setBorder(m_borderRaised);
      b.repaint();
    }
  }

  public void mouseExited(MouseEvent e)
  {
    JComponent b = (JComponent) e.getComponent();
    if (b.isEnabled()) {
      b.setBorder(m_borderLowered);
      b.repaint();
    }
  }
}
