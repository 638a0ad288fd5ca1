package iu.ducret.MicrobeJ;

/**
 * Told when objects are selected in an EditListTableModel.
 */
public interface SelectionListener {

    /**
     * Receives the event naming the selected objects.
     */
    public void selectionPerformed(ObjectSelectionEvent event);
}
