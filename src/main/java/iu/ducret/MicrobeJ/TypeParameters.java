package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.io.Serializable;

/**
 * One type classification (a CategoryPanel): rows of title, criteria and color stored as the
 * arrays "<NAME>_TITLE", "<NAME>_CRITERIUM" and "<NAME>_COLOR" (NAME is TYPE, CATEGORY or
 * TIMETYPE). Row 0 is the default type; the other rows are tried in order on the properties.
 */
public class TypeParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String[] titles;
    private final Criteria[] criteria;
    private final Color[] colors;

    public TypeParameters(Property p) {
        // The first key ending in _CRITERIUM names the classification. A null property, or one
        // without such a key, reads the TYPE names.
        String prefix = "TYPE";
        if (p != null) {
            for (String key : p.keys()) {
                if (key.endsWith("_CRITERIUM")) {
                    prefix = key.substring(0, key.length() - "_CRITERIUM".length());
                    break;
                }
            }
        }
        Object t = p != null ? p.get(prefix + "_TITLE") : null;
        Object c = p != null ? p.get(prefix + "_CRITERIUM") : null;
        Object k = p != null ? p.get(prefix + "_COLOR") : null;
        // An entry of the wrong type gives an empty array, so the lookups below fall back to their
        // defaults instead of failing.
        titles = t instanceof String[] ? (String[]) t : new String[0];
        criteria = Criteria.toArray(c instanceof String[] ? (String[]) c : new String[0]);
        colors = k instanceof Color[] ? (Color[]) k : new Color[0];
    }

    /**
     * A null entry gives an inactive classification, so the indexes follow the array.
     */
    public static TypeParameters[] toArray(Property[] properties) {
        // A null array gives no classification at all.
        TypeParameters[] types = new TypeParameters[properties != null ? properties.length : 0];
        for (int i = 0; i < types.length; i++) {
            types[i] = new TypeParameters(properties[i]);
        }
        return types;
    }

    /**
     * Moves the former flat TYPE_TITLE / TYPE_CRITERIUM / TYPE_COLOR arrays into a one-entry TYPES
     * array.
     */
    public static void convertToNewFormat(Property p) {
        // Missing flat keys are skipped, yet TYPES is always set and replaced. A property without
        // them still gets one empty classification.
        Property type = new Property();
        for (String key : new String[]{"TYPE_TITLE", "TYPE_CRITERIUM", "TYPE_COLOR"}) {
            if (p.contains(key)) {
                type.set(key, p.get(key));
                p.remove(key);
            }
        }
        p.set("TYPES", new Property[]{type});
    }

    /**
     * Active when a row besides the default one has criteria.
     */
    public boolean isActive() {
        // Starts at 1: criteria on the default row never make the classification active.
        for (int i = 1; i < criteria.length; i++) {
            if (criteria[i] != null && criteria[i].isActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first row (from 1) whose criteria the properties fit, else 0 (the default type).
     */
    public int getType(Property p) {
        // Rows are tried in order, so when several match, the lowest index wins.
        for (int i = 1; i < criteria.length; i++) {
            if (criteria[i] != null && criteria[i].isActive() && criteria[i].eval(p)) {
                return i;
            }
        }
        return 0;
    }

    public String getTitle(int index) {
        String title = index >= 0 && index < titles.length ? titles[index] : null;
        // A missing or blank title falls back to a 1-based name: index 0 gives "Type 1".
        return title != null && !title.isEmpty() ? title : "Type " + (index + 1);
    }

    public Color getColor(int index) {
        // Null for any index outside the stored colours.
        return index >= 0 && index < colors.length ? colors[index] : null;
    }

    /**
     * The label of the n-th classification (from 1): none for the first, its number for the
     * others.
     */
    public String getLabel(int n) {
        // n = 1 or lower gives an empty label; n = 3 gives "3".
        return n > 1 ? Integer.toString(n) : "";
    }
}
