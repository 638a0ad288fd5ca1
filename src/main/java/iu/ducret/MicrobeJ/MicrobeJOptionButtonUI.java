package iu.ducret.MicrobeJ;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * Small option button (add, remove, settings): no border until the mouse is over it.
 */
public class MicrobeJOptionButtonUI extends MicrobeJButtonUI {

    public MicrobeJOptionButtonUI() {
        // A one-pixel empty border, as thick as the line border shown on hover, so the content
        // does not shift when the two swap.
        borderLowered = BorderFactory.createEmptyBorder(1, 1, 1, 1);
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        c.setOpaque(false);
    }
}
