package iu.ducret.MicrobeJ;

/**
 * Told when the data shown by an EditListTableModel changed.
 */
public interface DataListener {

    /**
     * Called by the model after its data changed; EditListPanel then updates its tools.
     */
    public void dataChanged();
}
