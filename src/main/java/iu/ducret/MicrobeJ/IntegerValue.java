package iu.ducret.MicrobeJ;

/**
 * A whole-number cell of a result row.
 */
public class IntegerValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    /**
     * ImPositionValue builds its keyed coordinates on this value.
     */
    public IntegerValue(int value) {
        super(value);
    }
}
