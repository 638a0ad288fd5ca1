/*
 * Lets the default renderer set colours, font and text, then swaps in the icon and label for
 * JComboBoxIconItem values.
 */
package iu.ducret.MicrobeJ;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Renders JComboBoxIconItem entries with their icon and label, anything else as text.
 */
public class JComboBoxIconRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // Runs first so that selection colours and borders are in place before the icon and label
        // are replaced.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof JComboBoxIconItem) {
            JComboBoxIconItem item = (JComboBoxIconItem) value;
            setIcon(item.getIcon());
            setText(item.getLabel());
        }
        return this;
    }
}
