package iu.ducret.MicrobeJ;

/**
 * A step measure of a track point (distance, velocity, orientation change); a distance may also
 * carry the distance from the track origin, read as "origin".
 */
public class TimeDistanceValue extends FloatValue {

    private static final long serialVersionUID = 1L;
    private static final String LABEL_ORIGIN = "origin";
    /**
     * NaN means "not set"; passing NaN to setFromOrigin therefore hides "origin" again.
     */
    private float fromOrigin = Float.NaN;

    public TimeDistanceValue(float value) {
        super(value);
    }

    public void setFromOrigin(float fromOrigin) {
        this.fromOrigin = fromOrigin;
    }

    @Override
    public Object get(String key) {
        // Until set, "origin" falls through to the inherited lookup like any other key.
        if (LABEL_ORIGIN.equals(key) && !Float.isNaN(fromOrigin))
            return fromOrigin;
        return super.get(key);
    }

    /**
     * "origin" is listed only once it has been set.
     */
    @Override
    public String[] getLabels() {
        // Only "origin" is listed here; labels of the base value are not added.
        return Float.isNaN(fromOrigin) ? new String[0] : new String[]{LABEL_ORIGIN};
    }
}
