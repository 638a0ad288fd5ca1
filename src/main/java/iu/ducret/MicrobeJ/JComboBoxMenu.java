/*
 * Shows a supplied JPopupMenu in place of the combo box's list popup: when the list is about to
 * open, it is closed on the next event cycle and the menu is shown under the box. setMenuPopup
 * attaches one shared listener to every menu item, including those in submenus, so a pick passes
 * the item's action command to setSelectedItem, which adds it to the model if it is missing.
 */
package iu.ducret.MicrobeJ;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A combo box that drops down a menu tree (keys and sub-keys of the result columns) instead of a
 * list; the action command of the item picked becomes the selected item.
 */
public class JComboBoxMenu extends JComboBox<Object> {

    private static final long serialVersionUID = 1L;
    private JPopupMenu menu;
    private final ActionListener picker = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            setSelectedItem(e.getActionCommand());
        }
    };

    public JComboBoxMenu() {
        super(new DefaultComboBoxModel<>());
        addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // The list popup is still opening during this callback, so it is closed later, and
                // the menu is shown just below the box (y = its height) only if the box is still
                // on screen.
                if (menu != null)
                    SwingUtilities.invokeLater(() -> {
                        setPopupVisible(false);
                        if (isShowing())
                            menu.show(JComboBoxMenu.this, 0, getHeight());
                    });
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
    }

    /**
     * Only items already in the menu get the picker, so the menu must be complete before this
     * call.
     */
    public void setMenuPopup(JPopupMenu menu) {
        this.menu = menu;
        if (menu != null)
            for (Component c : menu.getComponents())
                listen(c);
    }

    private void listen(Component c) {
        if (c instanceof JMenuItem)
            ((JMenuItem) c).addActionListener(picker);
        // A JMenu is also a JMenuItem, so a header submenu gets the picker itself and its children
        // are walked too.
        if (c instanceof JMenu)
            for (Component sub : ((JMenu) c).getMenuComponents())
                listen(sub);
    }

    /**
     * Any key can be selected: one not yet in the list is added first.
     */
    @Override
    public void setSelectedItem(Object item) {
        // An item missing from the model, judged as getIndexOf judges it, is appended before it is
        // selected; null skips this and just goes to the superclass.
        if (item != null && getModel() instanceof DefaultComboBoxModel) {
            DefaultComboBoxModel<Object> model = (DefaultComboBoxModel<Object>) getModel();
            if (model.getIndexOf(item) < 0)
                model.addElement(item);
        }
        super.setSelectedItem(item);
    }
}
