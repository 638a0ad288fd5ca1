package iu.ducret.MicrobeJ;

/**
 * A text (a track name) with named details: the cell shows the text, the keys the details.
 */
public class TextValue extends Property {

    private static final long serialVersionUID = 1L;
    private final String text;

    public TextValue(String text) {
        this(text, null, true);
    }

    private TextValue(String text, Property property, boolean active) {
        super("", property, active);
        // A null text becomes empty, so toString never returns null and isEmpty can call
        // text.isEmpty.
        this.text = text != null ? text : "";
    }

    /**
     * A copy keeps the text, so values copied along with a record stay text values.
     */
    @Override
    public Property duplicate(boolean active) {
        return new TextValue(text, this, active);
    }

    @Override
    public boolean isEmpty() {
        // Only empty when both the text and the inherited details are empty; a text alone keeps
        // the value.
        return text.isEmpty() && super.isEmpty();
    }

    @Override
    public String toString() {
        return text;
    }
}
