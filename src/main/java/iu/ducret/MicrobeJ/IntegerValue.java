package iu.ducret.MicrobeJ;

/**
 * A whole-number cell of a result row.
 */
public class IntegerValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public IntegerValue(int value) {
        super(value);
    }

    /**
     * Numbers compare by value whatever their boxed type, so integer and float cells of one column
     * sort together; anything else falls back to the base ordering.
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
