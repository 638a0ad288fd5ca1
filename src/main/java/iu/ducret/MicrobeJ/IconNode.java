/*
 * A tree node that carries its own icon beside its title; the nested renderer shows that icon in
 * place of the default leaf or folder icon.
 */
package iu.ducret.MicrobeJ;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * A tree node drawn with its own icon (see Renderer).
 */
public class IconNode extends DefaultMutableTreeNode {

    private final Icon icon;

    public IconNode(String title, Icon icon) {
        super(title);
        this.icon = icon;
    }

    public Icon getIcon() {
        return icon;
    }

    /**
     * Draws IconNodes with their icon, other nodes as usual.
     */
    public static class Renderer extends DefaultTreeCellRenderer {

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // Called first so the text, colours and default icon are set, after which only the
            // icon is replaced; nodes without an icon keep the default.
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            if (value instanceof IconNode && ((IconNode) value).getIcon() != null) {
                setIcon(((IconNode) value).getIcon());
            }
            return this;
        }
    }
}
