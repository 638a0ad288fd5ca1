package iu.ducret.MicrobeJ;

/**
 * Told when an EditList changes: its items (listChanged), their values (listUpdated) or only
 * their drawing (listOverlayChanged).
 */
public interface ListListener {

    public void listChanged();

    public void listUpdated();

    /**
     * Only the drawing changed; items and values are the same.
     */
    public void listOverlayChanged();
}
