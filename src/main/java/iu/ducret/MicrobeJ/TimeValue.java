package iu.ducret.MicrobeJ;

/**
 * A duration in calibrated time units (doubling time, time of a frame). It carries its frame
 * count or other details as keys set by the caller.
 */
public class TimeValue extends FloatValue {

    private static final long serialVersionUID = 1L;

    public TimeValue(double time) {
        // Keys such as the frame count are set by the caller after construction.
        super(time);
    }
}
