package iu.ducret.MicrobeJ;

import java.util.EventObject;

/**
 * The objects selected in a table; adjusting is true while the selection is still being made.
 */
public class ObjectSelectionEvent extends EventObject {

    private final Object[] selection;
    private final boolean adjusting;

    public ObjectSelectionEvent(Object source, Object[] selection, boolean adjusting) {
        super(source);
        this.selection = selection != null ? selection : new Object[0];
        this.adjusting = adjusting;
    }

    public Object[] getSelection() {
        return selection;
    }

    public boolean isAdjusting() {
        return adjusting;
    }
}
