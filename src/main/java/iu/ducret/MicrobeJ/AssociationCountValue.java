/*
 * Holds an association count as an integer value plus parallel float fields named by FIELDS, with
 * optional nested counts that are reached by key paths. get resolves plain field names first, then
 * routes a dotted path such as "2.sum" into the matching sub-count, recursing on the remainder.
 */
package iu.ducret.MicrobeJ;

import java.util.Arrays;
import java.util.HashSet;

public class AssociationCountValue extends IntegerValue {

    private final float[] values;
    private AssociationCountValue[] subCount;

    public static final String[] FIELDS = new String[]{"count", "intensity", "sum"};

    public AssociationCountValue(String label) {
        super(0);
        setName(label);
        // Field slots start at zero, so count, intensity and sum read 0 until values are supplied.
        values = new float[FIELDS.length + 1];
    }

    public AssociationCountValue(String label, float[] values) {
        // The integer value is the first field rounded, e.g. 2.6 gives 3.
        super(Math.round(values[0]));
        setName(label);
        this.values = Arrays.copyOf(values, FIELDS.length);
    }

    public void setSubCount(AssociationCountValue[] subCount) {
        // Copies the array itself; the sub-count objects are shared.
        this.subCount = Arrays.copyOf(subCount, subCount.length);
    }

    @Override
    public Object get(String key) {
        if (key != null) {
            // An empty key or "count" returns the rounded integer rather than the float slot.
            if (key.isEmpty() || FIELDS[0].equals(key))
                return get();
            for (int i = 0; i < FIELDS.length; i++)
                if (FIELDS[i].equals(key))
                    return values[i];
            // The part before the first dot picks the sub-count, either as a 1-based number or by
            // name; for example "2.sum" goes to the second sub-count and asks it for "sum".
            int i = key.indexOf(".");
            String subKey = i >= 0 ? key.substring(0, i) : key;
            String sub = i >= 0 ? key.substring(i + 1) : "";
            int j = -1;
            if (Property.isNumeric(subKey))
                j = Property.toInt(subKey) - 1;
            else if (subCount != null)
                for (int k = 0; k < subCount.length; k++)
                    if (subKey.equals(subCount[k].getName())) {
                        j = k;
                        break;
                    }
            // An out-of-range index or an unknown name falls through to the property lookup.
            if (subCount != null && j >= 0 && j < subCount.length)
                return sub.isEmpty() ? subCount[j] : subCount[j].get(sub);
        }
        return super.get(key);
    }

    @Override
    public String[] getLabels() {
        // A set merges sub-count names with the field names, so duplicates collapse and the order
        // is unspecified.
        HashSet<String> set = new HashSet<>();
        if (subCount != null)
            for (AssociationCountValue count : subCount)
                set.add(count.getName());
        set.addAll(Arrays.asList(FIELDS));
        return set.toArray(new String[0]);
    }
}
