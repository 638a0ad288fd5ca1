package iu.ducret.MicrobeJ;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * A menu item for one column key; its action command is the full path "header.label" (just the
 * label under an empty header), which a listener or a JComboBoxMenu takes as the chosen key.
 */
public class JHeaderItem extends JMenuItem {

    private static final long serialVersionUID = 1L;

    public JHeaderItem(String label, Icon icon, String header, ActionListener listener) {
        super(label, icon);
        // Header "A" and label "b" give "A.b". A null or empty header gives "b".
        setActionCommand(header == null || header.isEmpty() ? label : header + "." + label);
        if (listener != null)
            addActionListener(listener);
    }
}
