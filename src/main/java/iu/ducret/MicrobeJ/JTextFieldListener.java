package iu.ducret.MicrobeJ;

import java.awt.Color;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Checks a text field against a pattern as it is typed: text that does not match the regular
 * expression is shown in red; an empty field is left as it is.
 */
public class JTextFieldListener implements DocumentListener {

    private static final Color INVALID = Color.red;
    private final JTextField field;
    private final String regex;
    private final Color valid;

    public JTextFieldListener(JTextField field, String regex) {
        this.field = field;
        this.regex = regex;
        // The colour at construction, restored whenever the text matches again.
        this.valid = field.getForeground();
    }

    private boolean isValid(String text) {
        // The trimmed text must match the whole pattern, so surrounding spaces never make it
        // invalid.
        return text.isEmpty() || text.trim().matches(regex);
    }

    private void check() {
        field.setForeground(isValid(field.getText()) ? valid : INVALID);
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        check();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        check();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        check();
    }
}
