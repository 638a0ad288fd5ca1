package iu.ducret.MicrobeJ;

import java.util.ArrayList;

/**
 * Where an associated object lies in its parent: the cell shows its position along the parent's
 * axis (1 at pole 1, 0 at the centre, -1 at pole 2); the keys give it as cartesian offset,
 * orthogonal (x along the axis, y across it, z depth), normalized and cylindrical coordinates,
 * with the parent's length and width and the rank of the object along the axis.
 */
public class AssociationLocationValue extends FloatValue {

    private static final long serialVersionUID = 1L;
    public static final String[] LABELS = {"cartesian", "othogonal", "normalized", "cylindrical", "length", "width", "index"};
    private final Object[] objects = new Object[LABELS.length];

    public AssociationLocationValue(Association association) {
        // NaN when there is no relative position; every key then stays null and getLabels is
        // empty.
        super(association.getRelativePosition() != null ? association.getRelativePosition().position : Float.NaN);
        RelativePosition pos = association.getRelativePosition();
        if (pos != null) {
            objects[0] = new CoordinateValue(pos.cart.x, pos.cart.y);
            objects[1] = new CoordinateValue(pos.rel.x, pos.rel.y, pos.rel.z);
            objects[2] = new CoordinateValue(pos.norm.x, pos.norm.y, pos.norm.z);
            objects[3] = new PolarCoordinateValue(pos.a, pos.r, pos.p, pos.b, pos.l, pos.t, pos.shape);
            objects[4] = pos.length;
            objects[5] = pos.width;
            objects[6] = pos.index;
            // Only the first four entries are values that carry a name; length, width and index
            // are plain numbers.
            for (int i = 0; i < 4; i++)
                ((AbstractValue) objects[i]).setName(LABELS[i]);
        }
    }

    @Override
    public Object get(String key) {
        if (key != null) {
            // A dotted key such as "normalized.x" goes to the part named before the dot, with the
            // rest of the key.
            int dot = key.indexOf('.');
            String head = dot >= 0 ? key.substring(0, dot) : key;
            for (int i = 0; i < LABELS.length; i++)
                if (LABELS[i].equals(head) && objects[i] != null) {
                    if (dot < 0)
                        return objects[i];
                    // A dotted key on a plain number (length, width, index) is not split; it falls
                    // through to the FloatValue keys.
                    if (objects[i] instanceof AbstractValue)
                        return ((AbstractValue) objects[i]).get(key.substring(dot + 1));
                }
        }
        return super.get(key);
    }

    @Override
    public String[] getLabels() {
        // Only parts that were filled are listed, in the order of LABELS.
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < LABELS.length; i++)
            if (objects[i] != null)
                labels.add(LABELS[i]);
        return labels.toArray(new String[0]);
    }
}
