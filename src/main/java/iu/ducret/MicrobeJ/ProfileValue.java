/*
 * Exposes the profile arrays of one object as named entries for the value framework. get looks up
 * a key first as a channel name, then as a coordinate row, then as a shape row, and otherwise
 * falls back to the parent class. getLabels lists the same names but only for non-empty rows.
 */
package iu.ducret.MicrobeJ;

import java.util.ArrayList;

/**
 * The profile of one object along a path: intensity per channel (ch1, ch2, ...), calibrated
 * coordinates and cumulated distance (x, y, distance), curvature and width. The cell shows the
 * length of the path.
 */
public class ProfileValue extends FloatValue {

    private static final long serialVersionUID = 1L;
    private static final String[] COORDINATE_LABELS = {"x", "y", "distance"};
    private static final String[] SHAPE_LABELS = {"curvature", "width"};
    /**
     * Each outer index is one measure and its inner array holds one value per point of the path;
     * null arrays become empty so the lookups below need no null checks.
     */
    private final float[][] intensity, coordinates, shape;

    public ProfileValue(float[][] intensity, float[][] coordinates, float[][] shape) {
        super(pathLength(coordinates));
        this.intensity = intensity != null ? intensity : new float[0][];
        this.coordinates = coordinates != null ? coordinates : new float[0][];
        this.shape = shape != null ? shape : new float[0][];
    }

    /**
     * The last cumulated distance, or NaN without coordinates.
     */
    private static float pathLength(float[][] coordinates) {
        // The cumulated distance is row 2 (after x and y). With fewer than three rows, or an empty
        // row, the cell value is NaN.
        float[] d = coordinates != null && coordinates.length > 2 ? coordinates[2] : null;
        return d != null && d.length > 0 ? d[d.length - 1] : Float.NaN;
    }

    @Override
    public Object get(String key) {
        if (key != null) {
            // Math.min keeps substring in range when the key is shorter than the abbreviation. For
            // example, the abbreviation followed by "2" leaves "2", which becomes index 1.
            String channel = key.substring(Math.min(key.length(), IntensityValue.CHANNEL_ABBREVIATION.length()));
            if (key.startsWith(IntensityValue.CHANNEL_ABBREVIATION) && Property.isNumeric(channel)) {
                // Channel names count from 1, so a channel number of 0 or below gives c < 0 and
                // falls through to the other lookups.
                int c = Property.toInt(channel) - 1;
                if (c >= 0 && c < intensity.length && intensity[c] != null)
                    return intensity[c];
            }
            // The loop stops at the shorter of the label list and the rows, so a partial
            // coordinates array cannot overrun.
            for (int i = 0; i < COORDINATE_LABELS.length && i < coordinates.length; i++)
                if (COORDINATE_LABELS[i].equals(key) && coordinates[i] != null)
                    return coordinates[i];
            for (int i = 0; i < SHAPE_LABELS.length && i < shape.length; i++)
                if (SHAPE_LABELS[i].equals(key) && shape[i] != null)
                    return shape[i];
        }
        // This is reached for a null key or any unmatched name.
        return super.get(key);
    }

    /**
     * Inactive channels and measures not computed (null or empty) are left out.
     */
    @Override
    public String[] getLabels() {
        ArrayList<String> labels = new ArrayList<>();
        for (int c = 0; c < intensity.length; c++)
            if (intensity[c] != null && intensity[c].length > 0)
                labels.add(IntensityValue.CHANNEL_ABBREVIATION + (c + 1));
        for (int i = 0; i < COORDINATE_LABELS.length && i < coordinates.length; i++)
            if (coordinates[i] != null && coordinates[i].length > 0)
                labels.add(COORDINATE_LABELS[i]);
        for (int i = 0; i < SHAPE_LABELS.length && i < shape.length; i++)
            if (shape[i] != null && shape[i].length > 0)
                labels.add(SHAPE_LABELS[i]);
        return labels.toArray(new String[0]);
    }
}
