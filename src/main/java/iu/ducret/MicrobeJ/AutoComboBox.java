package iu.ducret.MicrobeJ;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
 * A combo box whose entries are picked by typing the start of their name: keys typed within a
 * second add up to a prefix, matched without regard to case.
 */
public class AutoComboBox extends JComboBox<Object> {

    private static final long serialVersionUID = 1L;

    public AutoComboBox() {
        setKeySelectionManager(new KeySelectionManager() {
            private String prefix = "";
            private long last;

            @Override
            public int selectionForKey(char key, ComboBoxModel model) {
                long now = System.currentTimeMillis();
                // A key typed less than a second after the previous one extends the prefix; after
                // a longer pause it starts a new one. Typing "b" then "a" quickly looks for "ba".
                prefix = (now - last < 1000 ? prefix : "") + Character.toLowerCase(key);
                last = now;
                // The first entry in list order that matches wins.
                for (int i = 0; i < model.getSize(); i++) {
                    Object item = model.getElementAt(i);
                    if (item != null && item.toString().toLowerCase().startsWith(prefix))
                        return i;
                }
                // -1 tells Swing that no entry matches.
                return -1;
            }
        });
    }
}
