package iu.ducret.MicrobeJ;

import java.util.ArrayList;

import com.fathzer.soft.javaluator.DoubleEvaluator;

import org.mvel2.MVEL;

/**
 * A filter expression kept as its text and pre-split into fields. It is inactive when the text is
 * empty or yields no fields.
 */
public class Criteria implements java.io.Serializable {
    final static char[] OPERATORS = {'>', '<', '=', '&', '|', '+', '/', '*', ' '};
    final static char[] COMPARATORS = {'>', '<', '=', '!'};
    final Field[] fields;
    final String label;
    final boolean active;

    public Criteria(String label) {
        this.label = label != null ? label : "";
        // Splits on comparison, logic and arithmetic characters, parentheses and spaces. Text
        // inside single quotes stays in one field.
        fields = getFields(this.label, "><=!&|+/*() ");
        active = !this.label.isEmpty() && fields.length > 0;
    }

    public boolean isActive() {
        return active;
    }

    public boolean contains(String text) {
        return label.contains(text);
    }

    public boolean eval(Property p) {
        return eval(fields, p);
    }

    public static boolean eval(String criteria, Property p) {
        if (!criteria.isEmpty()) {
            return eval(split(criteria, "><=!&|+/*() "), p);
        }
        return true;
    }

    /**
     * Each field's value for the property is joined into one plain expression before evaluation.
     * No fields means every property passes.
     */
    public static boolean eval(Field[] fields, Property p) {
        if (fields.length > 0) {
            StringBuilder evaluator = new StringBuilder();
            for (Field f : fields) {
                evaluator.append(f.getValue(p));
            }
            return evalCriteria(evaluator.toString());
        } else {
            return true;
        }
    }

    /**
     * Splits only on '&' and '|', so each comparison stays in one field. Operators and
     * boolean literals are copied as they are, a bare number becomes true when above 0, and any
     * other field is evaluated as a comparison. MVEL then evaluates the resulting boolean text.
     * Null or empty input gives true.
     */
    public static boolean evalCriteria(String criteria) {
        if (criteria == null || criteria.isEmpty()) {
            return true;
        }
        Field[] fields = Criteria.split(criteria, "&|");
        StringBuilder evaluator = new StringBuilder();
        for (Field f : fields) {
            String label = trim(f.getLabel());
            if (f.isOperator() || label.isEmpty()) {
                evaluator.append(f.getLabel());
            } else if (f.isBoolean()) {
                evaluator.append(label);
            } else if (f.isNumeric()) {
                evaluator.append(Boolean.toString(Property.toDouble(label) > 0));
            } else {
                evaluator.append(Boolean.toString(evalExpression(label)));
            }
        }
        return (boolean) MVEL.eval(evaluator.toString());
    }

    public static boolean evalExpression(String expression) {
        Field[] fields = Criteria.split(expression, "><=! ");
        // Only "left comparator right" counts. Any other number of fields gives false.
        if (fields.length == 3) {
            return evalExpression(fields[0].getLabel(), fields[1].getLabel(), fields[2].getLabel());
        } else {
            return false;
        }
    }

    private static boolean evalExpression(String lv, String c, String rv) {
        boolean result = false;
        // Space is also a delimiter, so the comparator field can carry surrounding spaces, as in "
        // >= ".
        c = c.replace(" ", "");
        boolean lvIsString = lv.startsWith("'");
        boolean rvIsString = rv.startsWith("'");
        // A quoted value compared with an unquoted one is always false.
        if (lvIsString == rvIsString) {
            if (lvIsString && rvIsString) {
                // Quoted values support only = and !=, and the quotes are part of what is
                // compared. Any other comparator leaves false.
                if ("=".equals(c)) {
                    result = lv.equals(rv);
                } else if ("!=".equals(c)) {
                    result = !lv.equals(rv);
                }
            } else {
                double lvd = Property.isEquation(lv) ? new DoubleEvaluator().evaluate(lv) : Property.toDouble(lv);
                double rvd = Property.isEquation(rv) ? new DoubleEvaluator().evaluate(rv) : Property.toDouble(rv);
                if ("=".equals(c)) {
                    result = lvd == rvd;
                } else if ("<".equals(c)) {
                    result = lvd < rvd;
                } else if (">".equals(c)) {
                    result = lvd > rvd;
                } else if ("<=".equals(c)) {
                    result = lvd <= rvd;
                } else if (">=".equals(c)) {
                    result = lvd >= rvd;
                } else if ("!=".equals(c)) {
                    result = lvd != rvd;
                }
            }
        }
        return result;
    }

    /**
     * Retrieve portions of text delimited by given chars.
     * Chars between quotes are not delimiters.
     *
     * @param input The text
     * @param delim Allowed delimiters
     * @return Return fields in text
     */
    public static Field[] getFields(String input, String delim) {
        return split(input, delim);
    }

    /**
     * Split text by given delimiters. Chars between quotes
     * are not delimiters.
     *
     * @param text  The text
     * @param delim Allowed delimiters
     * @return Split text to fields
     */
    public static Field[] split(String text, String delim) {
        ArrayList<Field> fields = new ArrayList<>();
        StringBuilder str = new StringBuilder();
        int quote = 0;
        boolean delimitor = false;
        int len = text.length();
        // Runs one position past the end with a made-up space so the last field is flushed.
        for (int i = 0; i <= len; i++) {
            char c = i < len ? text.charAt(i) : ' ';
            boolean isDelim = isChar(c, delim);
            // A field closes whenever the run switches between delimiter and non-delimiter
            // characters, except inside quotes. For example "a>=2" gives "a", ">=", "2".
            if ((quote == 0 && isDelim != delimitor)
                    || (!isDelim && i == len)) {
                if (str.length() > 0) {
                    fields.add(new Field(delimitor, str.toString()));
                    str.setLength(0);
                }
            }
            str.append(c);
            // Each apostrophe toggles quoting and is kept in the field text.
            if (c == '\'') {
                quote = quote == 0 ? 1 : 0;
            }
            delimitor = isDelim;
        }
        return fields.toArray(new Field[0]);
    }

    /**
     * Returns the same instance when there is nothing to strip. Null and empty text are returned
     * as given.
     */
    public static String trim(final String text) {
        if (text != null && text.length() > 0) {
            int end = text.length();
            while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
                end--;
            }
            int start = 0;
            while (start < end && Character.isWhitespace(text.charAt(start))) {
                start++;
            }
            if (end < text.length() || start > 0) {
                return text.substring(start, end);
            }
            return text;
        } else {
            return text;
        }
    }

    /**
     * Is char in given text
     *
     * @param c    Char to look for
     * @param text Text to search
     * @return True if the char is found in the text
     */
    public static boolean isChar(char c, String text) {
        int len = text.length();
        for (int i = 0; i < len; i++) {
            if (text.charAt(i) == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return true if char is an operator
     *
     * @param c Char to test
     * @return True if the char is an operator
     */
    public static boolean isOperator(char c) {
        for (char op : OPERATORS) {
            if (op == c) {
                return true;
            }
        }
        return false;
    }

    public static boolean isComparator(char c) {
        for (char op : COMPARATORS) {
            if (op == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * Transform given strings into criteria objects
     *
     * @param criterions Text criteria
     * @return Parsed criteria
     */
    public static Criteria[] toArray(String[] criterions) {
        Criteria[] criteria = new Criteria[criterions.length];
        for (int i = 0; i < criterions.length; i++) {
            criteria[i] = new Criteria(criterions[i]);
        }
        return criteria;
    }

    @Override
    public String toString() {
        return label;
    }
}
