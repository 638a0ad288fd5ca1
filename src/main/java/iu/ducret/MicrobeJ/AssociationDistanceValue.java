package iu.ducret.MicrobeJ;

import java.util.Arrays;

/**
 * Distances of an associated object to its parent: the cell shows the length of the link to the
 * parent (calibrated); the keys give the distances to the centre, each pole, each side and the
 * axis of the parent, and the length of the link line itself (linker).
 */
public class AssociationDistanceValue extends FloatValue {

    private static final long serialVersionUID = 1L;
    private static final String[] LABELS = {"center", "pole1", "pole2", "side1", "side2", "axis", "linker"};
    private final float[] distances = new float[LABELS.length];

    public AssociationDistanceValue(Association association) {
        super(calibrate(association, association.dist));
        // Every key reads NaN until it is filled, so an object without a relative position (or
        // without a link) has no distance, not a zero one.
        Arrays.fill(distances, Float.NaN);
        RelativePosition pos = association.getRelativePosition();
        if (pos != null) {
            // The distance to the centre is unsigned; the side distances below keep the sign of
            // distOrth.
            distances[0] = Math.abs(pos.distCenter);
            distances[1] = pos.distPole1;
            distances[2] = pos.distPole2;
            // Side 1 lies on the positive side of the axis, side 2 on the negative one.
            distances[3] = pos.width / 2 - pos.distOrth;
            distances[4] = pos.width / 2 + pos.distOrth;
            distances[5] = Math.abs(pos.distOrth);
        }
        // The link length is calibrated the same way as the cell value.
        if (association.link != null)
            distances[6] = (float) calibrate(association, association.link.getLength(true));
    }

    private static double calibrate(Association association, double pixels) {
        ImCalibration cal = association.getChild() != null ? association.getChild().getCalibration() : null;
        return cal != null ? cal.getDistance(pixels) : pixels;
    }

    @Override
    public Object get(String key) {
        int i = Arrays.asList(LABELS).indexOf(key);
        // Keys other than the seven labels fall back to the keys of FloatValue.
        return i >= 0 ? distances[i] : super.get(key);
    }

    @Override
    public String[] getLabels() {
        return LABELS;
    }
}
