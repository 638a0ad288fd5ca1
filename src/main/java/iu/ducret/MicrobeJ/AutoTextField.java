package iu.ducret.MicrobeJ;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTextField;

/**
 * A text field that completes the word being typed from a list of words (property names in a
 * criteria, say). Words are separated by the given characters; the completion is inserted after
 * the caret and left selected, so typing on replaces it and Enter/Right keep it.
 */
public class AutoTextField extends JTextField {

    private static final long serialVersionUID = 1L;
    private List<String> words = new ArrayList<>();
    private List<Character> separators = new ArrayList<>();

    public AutoTextField() {
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                // Control keys (Backspace, Enter) and separators start no completion, so deleting
                // text is not undone by a new completion. The completion runs later so the typed
                // character is already in the text and the caret after it.
                if (!Character.isISOControl(c) && !separators.contains(c))
                    javax.swing.SwingUtilities.invokeLater(() -> complete());
            }
        });
    }

    public void set(ArrayList<String> words, Character[] separators) {
        this.words = words != null ? new ArrayList<>(words) : new ArrayList<>();
        // The words are copied; the separators list is backed by the given array.
        this.separators = Arrays.asList(separators);
    }

    /**
     * The first listed word that starts with the text typed since the last separator (and is
     * longer) supplies the completion.
     */
    private void complete() {
        int caret = getCaretPosition();
        // Nothing is added while text is selected, so a completion never lands on top of a
        // selection.
        if (getSelectionEnd() != getSelectionStart())
            return;
        String text = getText();
        int start = caret;
        // Walks back to just after the last separator. With ' ' as separator, "area>10 & len" with
        // the caret at the end gives the prefix "len".
        while (start > 0 && !separators.contains(text.charAt(start - 1)))
            start--;
        String prefix = text.substring(start, caret);
        if (prefix.isEmpty())
            return;
        // A word equal to the prefix has nothing to add, so only longer words complete.
        for (String word : words)
            if (word.startsWith(prefix) && word.length() > prefix.length()) {
                String rest = word.substring(prefix.length());
                setText(text.substring(0, caret) + rest + text.substring(caret));
                // The added rest is left selected so the next key typed replaces it.
                select(caret, caret + rest.length());
                return;
            }
    }
}
