package iu.ducret.MicrobeJ;

import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * A value with named sub-values that a table column can be extended with ("LENGTH.abs"); it lists
 * its keys and builds the menus to pick them.
 */
public interface Headable {

    public Object get();

    /**
     * Looks up the sub-value named key.
     */
    public Object get(String key);

    /**
     * Stores value under key.
     */
    public void set(String key, Object value);

    public String getName();

    public void setName(String name);

    /**
     * The keys as "prefix.key", without the empty values when excludeEmpty is set.
     */
    public Set<String> keys(String prefix, boolean excludeEmpty);

    /**
     * True when there is nothing to list.
     */
    public boolean isEmpty();

    public JPopupMenu getJPopupMenu(ActionListener listener);

    /**
     * Builds a menu titled label of the keys; the listener gets the choice.
     */
    public JMenu getJMenu(String label, String header, ActionListener listener);
}
