/*
 * Extends an integer count with three optional parts: distance statistics, counts per localisation
 * type, and a nested value for each sub-group. Each nested value can be reached through a dotted
 * property path passed to get. A path is split at its first dot and resolved one level at a time,
 * recursing into the matching child. For example, "distance.mean" is forwarded to the distance
 * StatValue as "mean". "2.count" resolves to the second sub-group's count. Any key that cannot be
 * resolved falls back to the parent IntegerValue.
 */
package iu.ducret.MicrobeJ;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AssociationPropertyValue extends IntegerValue {

    private StatValue distance;
    private CountMultiValue localizationType;
    private AssociationPropertyValue[] subProperty;

    public AssociationPropertyValue(int count) {
        super(count);
    }

    /**
     * The StatValue is renamed to "distance" so its name matches the key get and getLabels use for
     * it. Passing null removes the distance part.
     */
    public void setDistance(StatValue distance) {
        this.distance = distance;
        if (this.distance != null) {
            this.distance.setName("distance");
        }
    }

    public void setType(CountMultiValue localizationType) {
        this.localizationType = localizationType;
        if (this.localizationType != null) {
            this.localizationType.setName("type");
        }
    }

    /**
     * Copies the array itself but not its elements, so replacing entries in the caller's array
     * later has no effect here. A null argument throws on prop.length.
     */
    public void setSubPropertyValues(AssociationPropertyValue[] prop) {
        subProperty = Arrays.copyOf(prop, prop.length);
    }

    @Override
    public Object get(String property) {
        if (property != null) {
            // An empty key and "count" both return this object's own count.
            if (property.isEmpty() || "count".equals(property)) {
                return get();
            } else if (property.startsWith("distance")) {
                if (distance != null) {
                    if (property.contains(".")) {
                        return distance.get(property.substring(property.indexOf(".") + 1));
                    } else {
                        return distance;
                    }
                }
            } else if (localizationType != null && "type".equals(property)) {
                return localizationType;
            } else {
                // The key is split at its first dot. For example, "2.distance.mean" gives first
                // "2" and last "distance.mean", which is then resolved recursively by sub-group
                // index 1.
                boolean complex = property.contains(".");
                String first = complex ? property.substring(0, property.indexOf(".")) : property;
                String last = complex ? property.substring(property.indexOf(".") + 1) : "";
                int index = -1;
                // Numeric keys are 1-based, so "1" selects subProperty[0]. Otherwise the first
                // sub-group whose name equals the key is used.
                if (Property.isNumeric(first)) {
                    index = Property.toInt(first) - 1;
                } else {
                    if (subProperty != null) {
                        for (int i = 0; i < subProperty.length; i++) {
                            if (first.equals(subProperty[i].getName())) {
                                index = i;
                                break;
                            }
                        }
                    }
                }
                // An unmatched name, a number of 0 or below, or a number past the last sub-group
                // all fall through to super.get.
                if (subProperty != null && index >= 0 && index < subProperty.length) {
                    return last.isEmpty() ? subProperty[index] : subProperty[index].get(last);
                }

            }
        }
        return super.get(property);
    }

    @Override
    public String[] getLabels() {
        // Using a set means sub-groups sharing a name produce one label. The label order is not
        // fixed. "count" is always present.
        Set<String> labels = new HashSet<>();
        if (this.subProperty != null) {
            for (AssociationPropertyValue sp : subProperty) {
                String label = sp.getName();
                labels.add(label);
            }
        }
        if (distance != null) {
            labels.add("distance");
        }
        if (localizationType != null) {
            labels.add("type");
        }
        labels.add("count");
        return labels.toArray(new String[0]);

    }

}
