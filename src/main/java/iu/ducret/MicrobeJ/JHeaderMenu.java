package iu.ducret.MicrobeJ;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.MenuSelectionManager;

/**
 * A sub-menu for a value with keys of its own. Its action command is prefix + label; clicking the
 * menu itself chooses the value as a whole, its items choose its keys.
 */
public class JHeaderMenu extends JMenu {

    private static final long serialVersionUID = 1L;

    public JHeaderMenu(String label, Icon icon, String prefix, ActionListener listener) {
        super(label);
        setIcon(icon);
        // No separator is added: prefix "A." and label "b" give "A.b".
        setActionCommand((prefix != null ? prefix : "") + label);
        if (listener != null)
            addActionListener(listener);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A click on a JMenu normally only opens it. Firing here makes the click choose
                // the value itself.
                if (isEnabled()) {
                    // Closes the whole open menu path first, as an item click would.
                    MenuSelectionManager.defaultManager().clearSelectedPath();
                    fireActionPerformed(new ActionEvent(JHeaderMenu.this, ActionEvent.ACTION_PERFORMED, getActionCommand()));
                }
            }
        });
    }
}
