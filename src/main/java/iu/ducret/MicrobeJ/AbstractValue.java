/*
 * Wraps one value together with an optional, lazily created Property map of named sub-values and a
 * display name. Key listing, emptiness and menu building all go through keys(), which merges the
 * property's keys with the fixed labels a subclass reports from getLabels(). Subclasses pair those
 * labels with an overridden get(key) to serve them. Equality, hashing, ordering and text form all
 * follow the wrapped value.
 */
package iu.ducret.MicrobeJ;

import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

public class AbstractValue implements Serializable, Headable, Comparable {

    /**
     * The wrapped value; set only through the final set(Object), which the constructor also calls.
     */
    protected Object value;
    /**
     * Created on the first write by checkProperty, so it stays null for values that never receive
     * named sub-values.
     */
    protected Property property;
    protected String name;

    private static final long serialVersionUID = 1L;

    public AbstractValue() {
    }

    public AbstractValue(Object value) {
        set(value);
    }

    /**
     * Fixed sub-keys beyond those in the property; none here, and subclasses return their field
     * names.
     */
    public String[] getLabels() {
        return new String[0];
    }

    /**
     * Property keys come first in the property's sorted order, then the labels in the order
     * getLabels returns them.
     */
    public ArrayList<String> keys() {
        ArrayList<String> arrayList = property != null ? property.sortedKeys() : new ArrayList<>();
        arrayList.addAll(Arrays.asList(getLabels()));
        return arrayList;
    }

    @Override
    public Set<String> keys(String prefix, boolean excludeEmpty) {
        // Labels are qualified as prefix + "." + label, so with prefix "cell" the label "count"
        // becomes "cell.count".
        Set<String> keys = property != null ? property.keys(prefix, excludeEmpty) : new HashSet<>();
        for (String label : getLabels()) {
            keys.add(prefix + "." + label);
        }
        return keys;
    }

    @Override
    public Object get() {
        return value;
    }

    public final void set(Object value) {
        this.value = value;
    }

    @Override
    public Object get(String key) {
        // Only the property is consulted, so a label from getLabels resolves to null unless a
        // subclass overrides this method.
        return property != null ? property.get(key) : null;
    }

    @Override
    public String getName() {
        return name != null ? name : "";
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    /**
     * The int is boxed as an Integer, while the double and float overloads below both store a
     * Float.
     */
    public void set(String key, int value) {
        set(key, new Integer(value));
    }

    public void set(String key, double value) {
        set(key, new Float(value));
    }

    public void set(String key, float value) {
        set(key, new Float(value));
    }

    @Override
    public void set(String key, Object value) {
        checkProperty();
        property.set(key, value);
    }

    /**
     * NaN values are skipped, so the key stays absent instead of holding NaN.
     */
    public void setNotNaN(String key, float value) {
        if (!Float.isNaN(value))
            set(key, value);
    }

    public void setNotNaN(String key, double value) {
        if (!Double.isNaN(value))
            set(key, value);
    }

    /**
     * Null or empty properties are ignored, so merging nothing never creates an empty property
     * map.
     */
    public void add(Property p) {
        if (p != null && !p.isEmpty()) {
            checkProperty();
            property.add(p);
        }
    }

    @Override
    public JPopupMenu getJPopupMenu(ActionListener listener) {
        // Each non-null key gives one entry; a Headable sub-value becomes a nested submenu under
        // this value's name, and any other value becomes a single item.
        JPopupMenu menu = new JPopupMenu(name);
        for (String key : keys()) {
            Object object = get(key);
            if (object != null) {
                if (object instanceof Headable) {
                    Headable head = (Headable) object;
                    menu.add(head.getJMenu(head.getName(), getName(), listener));
                } else
                    menu.add(new JHeaderItem(key, MJ.getTypeIcon(object), name, listener));
            }
        }
        return menu;
    }

    @Override
    public JMenu getJMenu(String label, String header, ActionListener listener) {
        // With header "cell" and label "length", items are built under the path "cell.length"; an
        // empty header leaves the path as just "length".
        String prefix = header.length() > 0 ? header + "." : "";
        JHeaderMenu menu = new JHeaderMenu(label, MJ.getTypeIcon(this), prefix, listener);
        for (String key : keys()) {
            Object object = get(key);
            if (object != null) {
                if (object instanceof Headable) {
                    Headable head = (Headable) object;
                    menu.add(head.getJMenu(head.getName(), prefix + label, listener));
                } else
                    menu.add(new JHeaderItem(key, MJ.getTypeIcon(object), prefix + label, listener));
            }
        }
        return menu;
    }

    /**
     * Lazy creation; every write path calls this before touching the property.
     */
    public void checkProperty() {
        if (property == null)
            property = new Property();
    }

    @Override
    public boolean isEmpty() {
        // Empty means no property keys and no labels, regardless of the wrapped value.
        return keys().isEmpty();
    }

    @Override
    public int hashCode() {
        // Matches equals: equal wrapped values give equal hashes, and a null value falls back to
        // identity.
        Object o = get();
        return o != null ? o.hashCode() : super.hashCode();
    }

    @Override
    public String toString() {
        Object o = get();
        return o != null ? o.toString() : "";
    }

    @Override
    public boolean equals(Object o) {
        // Two values are equal when their wrapped objects are equal; a null wrapped value falls
        // back to identity comparison.
        if (o instanceof AbstractValue) {
            AbstractValue obj = (AbstractValue) o;
            Object o1 = get();
            if (o1 != null)
                return o1.equals(obj.get());
        }
        return super.equals(o);
    }

    @Override
    public int compareTo(Object o) {
        // Wrapped values are compared only when both are Comparable; any other case, including a
        // non-AbstractValue argument, returns -1.
        if (o instanceof AbstractValue) {
            AbstractValue obj = (AbstractValue) o;
            Object o1 = get();
            Object o2 = obj.get();
            if (o1 instanceof Comparable && o2 instanceof Comparable) {
                Comparable c1 = (Comparable) o1;
                Comparable c2 = (Comparable) o2;
                return c1.compareTo(c2);
            }
        }
        return -1;
    }

}
