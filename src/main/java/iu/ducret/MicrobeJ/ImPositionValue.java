/*
 * Wraps the 1-based position as an integer value and adds slice, frame and channel coordinates
 * that are read back by key, falling back to the inherited lookup for any other key.
 */
package iu.ducret.MicrobeJ;

import java.util.Arrays;

/**
 * The 1-based position of an object in its image, with its slice, frame and channel.
 */
public class ImPositionValue extends IntegerValue {

    private static final long serialVersionUID = 1L;
    private static final String[] LABELS = {"slice", "frame", "channel"};
    /**
     * Indexed like LABELS (0 slice, 1 frame, 2 channel); each stays 1 until its setter runs, and
     * the setters do not check the range.
     */
    private final int[] coordinates = {1, 1, 1};

    public ImPositionValue(int position) {
        super(position);
    }

    public void setSlice(int slice) {
        coordinates[0] = slice;
    }

    public void setFrame(int frame) {
        coordinates[1] = frame;
    }

    public void setChannel(int channel) {
        coordinates[2] = channel;
    }

    @Override
    public Object get(String key) {
        int i = Arrays.asList(LABELS).indexOf(key);
        return i >= 0 ? coordinates[i] : super.get(key);
    }

    @Override
    public String[] getLabels() {
        return LABELS;
    }
}
