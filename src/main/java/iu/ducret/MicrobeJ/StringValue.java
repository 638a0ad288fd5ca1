package iu.ducret.MicrobeJ;

/**
 * A text cell of a result row (a name, a title, a localisation).
 */
public class StringValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public StringValue() {
        super("");
    }

    public StringValue(String value) {
        // Null becomes "", so the cell never holds null.
        super(value != null ? value : "");
    }
}
