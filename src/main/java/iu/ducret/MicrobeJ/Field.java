package iu.ducret.MicrobeJ;

import java.io.Serializable;

/**
 * One piece of a split expression (see Criteria.split): either a run of delimiter characters
 * (an operator such as ">=" or "&") or an operand (a key, a number, a quoted text).
 */
public class Field implements Serializable {

    private final boolean operator;
    private final String label;
    private static final long serialVersionUID = 1L;

    public Field(boolean operator, String label) {
        this.operator = operator;
        // A null label becomes "", so trim() and equals() never meet null.
        this.label = label != null ? label : "";
    }

    public String getLabel() {
        return label;
    }

    public boolean isOperator() {
        return operator;
    }

    public boolean isNumeric() {
        return !operator && Property.isNumeric(label.trim());
    }

    public boolean isBoolean() {
        String s = label.trim();
        return !operator && ("true".equals(s) || "false".equals(s));
    }

    /**
     * The text this field stands for in the expression evaluated on p: an operator, number,
     * boolean or quoted text is kept; a key of p gives its value, numbers as digits and any other
     * value quoted (so 'a' = 'b' comparisons work). A key p lacks is kept as written.
     */
    public String getValue(Property p) {
        String key = label.trim();
        // These cases return the label untrimmed, so the spacing around the field stays as
        // written.
        if (operator || key.isEmpty() || isNumeric() || isBoolean() || key.startsWith("'") || p == null || !p.contains(key)) {
            return label;
        }
        Object value = p.get(key);
        // Numbers and booleans are written bare, so the expression compares them as values.
        if (value instanceof Number || value instanceof Boolean) {
            return Property.toString(value, 9);
        }
        String s = Property.toString(value);
        // Text that reads as a number or boolean stays bare; other text is quoted: "3" gives 3,
        // "rod" gives 'rod'.
        return Property.isNumeric(s) || "true".equals(s) || "false".equals(s) ? s : "'" + s + "'";
    }

    @Override
    public String toString() {
        return label;
    }
}
