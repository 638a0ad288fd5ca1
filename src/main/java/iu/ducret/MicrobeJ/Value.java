package iu.ducret.MicrobeJ;

/**
 * A number with named details (INDEX with abs, rel and bin; FRAME with start and end): the cell
 * and any numeric use of it read the number, the keys read the details.
 */
public class Value extends Property {

    private static final long serialVersionUID = 1L;
    private final Number value;

    public Value(int value) {
        // Both public constructors start active and with no details.
        this(value, null, true);
    }

    public Value(double value) {
        this(value, null, true);
    }

    private Value(Number value, Property property, boolean active) {
        super("", property, active);
        this.value = value;
    }

    /**
     * A copy keeps the number, so values copied along with a record stay values.
     */
    @Override
    public Property duplicate(boolean active) {
        // This value is passed as the property of the copy, together with the same number.
        return new Value(value, this, active);
    }

    /**
     * Never empty: the number itself is a value even without details.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    /**
     * Whole numbers without decimals, others with up to 9 decimals; Property.toDouble and the
     * table sorting read the number back from this text.
     */
    @Override
    public String toString() {
        // The table sorting reads this text back, so changing the 9 changes how closely the sorted
        // order follows the number.
        return Property.toString(value, 9);
    }
}
