package iu.ducret.MicrobeJ;

/**
 * Told when the content of an ImOverlay it listens to has changed.
 */
public interface OverlayListener {

    /**
     * Carries no details; the listener must know which overlay it listens to.
     */
    void overlayChanged();
}
