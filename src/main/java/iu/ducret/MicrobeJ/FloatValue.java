package iu.ducret.MicrobeJ;

/**
 * A decimal cell of a result row, kept in float precision like the float entries of Property.
 */
public class FloatValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public FloatValue(double value) {
        // Stored as the nearest float, so 0.1 does not read back exactly as 0.1.
        super((float) value);
    }
}
