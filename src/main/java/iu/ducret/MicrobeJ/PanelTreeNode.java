package iu.ducret.MicrobeJ;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A tree node that carries the panel it stands for.
 */
public class PanelTreeNode extends IconNode {

    /**
     * Fixed at construction and returned by getPanel just as it was given.
     */
    private final JComponent panel;

    public PanelTreeNode(String title, JComponent panel, Icon icon) {
        super(title, icon);
        this.panel = panel;
    }

    public JComponent getPanel() {
        return panel;
    }
}
