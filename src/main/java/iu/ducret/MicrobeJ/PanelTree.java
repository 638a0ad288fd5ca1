package iu.ducret.MicrobeJ;

import java.awt.BorderLayout;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * A panel opened from a node of a tree (PanelTreeNode). It is only brought up to date while it is
 * active, that is while its node is the selected one; getTree builds such a tree with the area
 * where the panel of the selected node is shown.
 */
public abstract class PanelTree extends JPanel {

    public static final String NONE = "*none*";
    private boolean active;

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Brings the panel up to date with its data; does nothing while inactive.
     */
    public abstract void updatePanel();

    public abstract void setParameters(Property parameters);

    public PanelTreeNode getTreeNode(String title, javax.swing.Icon icon) {
        return new PanelTreeNode(title, this, icon);
    }

    /**
     * The selected item of a combo as text, NONE when nothing is selected.
     */
    public static String getComboBoxSelectedItem(JComboBox box) {
        Object item = box != null ? box.getSelectedItem() : null;
        return item != null ? item.toString() : NONE;
    }

    /**
     * The label stored for a combo item: the item text, NONE for an empty one.
     */
    public String getLabel(String item) {
        return (item == null || item.trim().isEmpty()) ? NONE : item.trim();
    }

    /**
     * The combo item for a stored label; the reverse of getLabel.
     */
    public Object getItem(String label) {
        return (label == null || label.trim().isEmpty()) ? NONE : label.trim();
    }

    /**
     * Sets the model of a combo and keeps its selection when the new model holds it.
     */
    public static void setComboBoxModel(JComboBox box, ComboBoxModel model) {
        Object selection = box.getSelectedItem();
        box.setModel(model);
        if (selection != null) {
            for (int i = 0; i < model.getSize(); i++) {
                if (selection.equals(model.getElementAt(i))) {
                    box.setSelectedIndex(i);
                    break;
                }
            }
        }
    }

    /**
     * A tree of nodes beside the area that shows the panel of the selected PanelTreeNode; the
     * panel of the node left is deactivated.
     */
    public static JSplitPane getTree(DefaultMutableTreeNode root) {
        final JPanel view = new JPanel(new BorderLayout());
        final JTree tree = new JTree(root);
        tree.setCellRenderer(new IconNode.Renderer());
        tree.addTreeSelectionListener(e -> {
            TreePath old = e.getOldLeadSelectionPath();
            if (old != null && old.getLastPathComponent() instanceof PanelTreeNode) {
                ((PanelTreeNode) old.getLastPathComponent()).close();
            }
            view.removeAll();
            TreePath path = e.getNewLeadSelectionPath();
            if (path != null && path.getLastPathComponent() instanceof PanelTreeNode) {
                JComponent panel = ((PanelTreeNode) path.getLastPathComponent()).open();
                if (panel != null) {
                    view.add(panel, BorderLayout.CENTER);
                }
            }
            view.revalidate();
            view.repaint();
        });
        return new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), view);
    }
}
