/*
 * Exposes an association's localisation as a string value (its class name) with fixed sub-keys,
 * each filled once in the constructor from the association's relative position and flags. The
 * objects array runs parallel to LABELS, and get looks labels up there before falling back to the
 * property.
 */
package iu.ducret.MicrobeJ;

import java.io.Serializable;

public class AssociationLocalizationValue extends StringValue implements Serializable {

    public final Object[] objects;
    public static final String LABELS[] = new String[]{"title", "index", "side", "axis", "inside", "outside", "branch",
            "pole", "midcell", "polar", "betwixt", "tip",};

    public AssociationLocalizationValue(Association association) {
        RelativePosition position = association.getRelativePosition();
        objects = new Object[LABELS.length];
        int localisation = association.getLocalisation();
        objects[0] = Association.LOCALISATION_NAME[localisation];
        set(Association.LOCALISATION_NAME[localisation]);
        objects[1] = localisation;
        // side is true when the normalised y is at least 0.5; axis is its complement, and both are
        // false without a position.
        objects[2] = position != null && position.norm.y >= 0.5;
        objects[3] = position != null && position.norm.y < 0.5;
        objects[4] = association.inside;
        objects[5] = !association.inside;
        // Branch and pole are made 1-based; indicePole 0 gives pole 2 and 1 gives pole 1.
        objects[6] = association.indiceAxis + 1;
        objects[7] = 1 - association.indicePole + 1;
        objects[8] = localisation == Association.MIDCELL;
        objects[9] = localisation == Association.POLAR;
        objects[10] = localisation == Association.BETWIXT;
        // tip is true only for a polar association whose position value a is at most 1.
        objects[11] = (localisation == Association.POLAR) && position != null && position.a <= 1.0F;
    }

    @Override
    public Object get(String key) {
        if (objects != null)
            for (int i = 0; i < LABELS.length; i++)
                if (LABELS[i].equals(key))
                    return objects[i];
        return super.get(key);
    }

    @Override
    public String[] getLabels() {
        return LABELS;
    }

}
