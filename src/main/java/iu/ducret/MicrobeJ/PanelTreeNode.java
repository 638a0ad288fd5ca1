package iu.ducret.MicrobeJ;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A tree node that opens its own panel when it is selected (see PanelTree.getTree).
 */
public class PanelTreeNode extends IconNode {

    private final JComponent panel;

    public PanelTreeNode(String title, JComponent panel, Icon icon) {
        super(title, icon);
        this.panel = panel;
    }

    public JComponent getPanel() {
        return panel;
    }

    /**
     * Makes the panel current; a PanelTree is activated and brought up to date.
     */
    public JComponent open() {
        if (panel instanceof PanelTree) {
            ((PanelTree) panel).setActive(true);
            ((PanelTree) panel).updatePanel();
        }
        return panel;
    }

    /**
     * Leaves the panel: a PanelTree stops following its data while hidden.
     */
    public void close() {
        if (panel instanceof PanelTree) {
            ((PanelTree) panel).setActive(false);
        }
    }
}
