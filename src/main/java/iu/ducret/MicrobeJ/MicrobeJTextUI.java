/*
 * Styles text fields with a line border plus a two-pixel inset on the left and right. The UI
 * registers itself as the field's focus listener and swaps to the darker border when focus is
 * gained and back when it is lost.
 */
package iu.ducret.MicrobeJ;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicTextFieldUI;

/**
 * Plain text field: a thin border, darker while the field has the focus, with a small inset.
 */
public class MicrobeJTextUI extends BasicTextFieldUI implements FocusListener {

    /**
     * Both borders keep the same inner inset, so the text does not shift when the focus changes.
     */
    private final Border borderRaised = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(MJ.BORDER_RAISED), BorderFactory.createEmptyBorder(0, 2, 0, 2));
    private final Border borderLowered = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(MJ.BORDER), BorderFactory.createEmptyBorder(0, 2, 0, 2));
    /**
     * Each UI instance adds itself as listener on its field and removes itself in uninstallUI, so
     * the listener goes away when the field's UI is replaced.
     */
    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        c.setBorder(borderLowered);
        c.addFocusListener(this);
    }

    @Override
    public void uninstallUI(JComponent c) {
        super.uninstallUI(c);
        c.removeFocusListener(this);
    }

    /**
     * The border is set on the event's component, not on a stored field reference.
     */
    @Override
    public void focusGained(FocusEvent e) {
        ((JComponent) e.getComponent()).setBorder(borderRaised);
    }

    @Override
    public void focusLost(FocusEvent e) {
        ((JComponent) e.getComponent()).setBorder(borderLowered);
    }
}
