/*
 * Stand-in for Bio-Formats, which is not served here: only the members that ImPlus calls,
 * reading through ImageJ's own opener.
 */
package loci.formats;

public class FormatException extends Exception {

    public FormatException(String message) {
        super(message);
    }
}
