package iu.ducret.MicrobeJ;

/**
 * The time of a track point: absolute time as value, "abs" and "rel" (time since the start of
 * the track) as keys.
 */
public class TimePositionValue extends FloatValue {

    private static final long serialVersionUID = 1L;
    private static final String[] LABELS = {"abs", "rel"};
    private final float relative;

    public TimePositionValue(float time, float relative) {
        super(time);
        this.relative = relative;
    }

    @Override
    public Object get(String key) {
        // "abs" gives the same number as the value itself. Keys other than "abs" and "rel" are
        // passed on to FloatValue.
        if (LABELS[0].equals(key))
            return get();
        if (LABELS[1].equals(key))
            return relative;
        return super.get(key);
    }

    @Override
    public String[] getLabels() {
        return LABELS;
    }
}
