package iu.ducret.MicrobeJ;

/**
 * The frame of a track point: absolute frame as value, "abs" and "rel" (frames since the start
 * of the track) as keys.
 */
public class PositionValue extends IntegerValue {

    private static final long serialVersionUID = 1L;
    private static final String[] LABELS = {"abs", "rel"};
    /**
     * Stays 0 until setRelative is called.
     */
    private int relative;

    public PositionValue(int position) {
        super(position);
    }

    public void setRelative(int relative) {
        this.relative = relative;
    }

    @Override
    public Object get(String key) {
        // "abs" returns the frame given to the constructor.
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
