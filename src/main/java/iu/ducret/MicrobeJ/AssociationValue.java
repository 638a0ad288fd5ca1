package iu.ducret.MicrobeJ;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The parent an object is associated with (PARENT): its name and id, and, when measured, where
 * the object lies in the parent (location), how far (distance) and in which region
 * (localization). Paths such as "location.normalized.x" reach into these.
 */
public class AssociationValue extends NameValue {

    private static final long serialVersionUID = 1L;
    private static final String[] PARTS = {"location", "distance", "localization"};
    private final AbstractValue[] parts = new AbstractValue[PARTS.length];

    public AssociationValue(String name) {
        super(name);
    }

    public void setLocation(AssociationLocationValue location) {
        setPart(0, location);
    }

    public void setDistance(AssociationDistanceValue distance) {
        setPart(1, distance);
    }

    public void setLocalization(AssociationLocalizationValue localization) {
        setPart(2, localization);
    }

    private void setPart(int i, AbstractValue value) {
        // Passing null removes the part: it leaves both getLabels and get.
        parts[i] = value;
        // The part is named after its slot, so its own labels read as "location", "distance" or
        // "localization".
        if (value != null)
            value.setName(PARTS[i]);
    }

    public boolean isLocationActive() {
        return parts[0] != null;
    }

    @Override
    public Object get(String key) {
        if (key != null) {
            // For "location.normalized.x" the head "location" picks the location part, which gets
            // "normalized.x" and splits it again.
            int dot = key.indexOf('.');
            String head = dot >= 0 ? key.substring(0, dot) : key;
            for (int i = 0; i < PARTS.length; i++)
                if (PARTS[i].equals(head) && parts[i] != null)
                    return dot >= 0 ? parts[i].get(key.substring(dot + 1)) : parts[i];
        }
        // Unknown heads and parts not set fall back to the keys of NameValue.
        return super.get(key);
    }

    @Override
    public String[] getLabels() {
        // The NameValue labels come first, then the parts that are set.
        ArrayList<String> labels = new ArrayList<>(Arrays.asList(super.getLabels()));
        for (int i = 0; i < PARTS.length; i++)
            if (parts[i] != null)
                labels.add(PARTS[i]);
        return labels.toArray(new String[0]);
    }
}
