package iu.ducret.MicrobeJ;

/**
 * A decimal cell of a result row, kept in float precision like the float entries of Property.
 */
public class FloatValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public FloatValue(double value) {
        super((float) value);
    }

    /**
     * Numbers compare by value whatever their boxed type; NaN sorts after every number.
     */
    @Override
    public int compareTo(Object o) {
        Object other = o instanceof AbstractValue ? ((AbstractValue) o).get() : o;
        Object own = get();
        if (own instanceof Number && other instanceof Number)
            return Double.compare(((Number) own).doubleValue(), ((Number) other).doubleValue());
        return super.compareTo(o);
    }
}
