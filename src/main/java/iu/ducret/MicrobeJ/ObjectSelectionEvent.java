package iu.ducret.MicrobeJ;

import java.util.EventObject;

/**
 * Sent by an EditListTableModel to its SelectionListener when objects are selected in its table.
 * No listener reads the selection or the adjusting flag, so only the source is kept.
 */
public class ObjectSelectionEvent extends EventObject {

    /**
     * selection and adjusting are not stored; only getSource() carries information.
     */
    public ObjectSelectionEvent(Object source, Object[] selection, boolean adjusting) {
        super(source);
    }
}
