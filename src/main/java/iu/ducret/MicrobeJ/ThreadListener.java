package iu.ducret.MicrobeJ;

/**
 * Told by a NotifyingThread when its work starts, is interrupted and ends.
 */
public interface ThreadListener {

    public void threadStarted(Thread thread);

    /**
     * threadCompleted still follows this call, so shared cleanup belongs there rather than here.
     */
    public void threadInterrupted(Thread thread);

    /**
     * Called last, also after an interruption; thread.isInterrupted() tells which.
     */
    public void threadCompleted(Thread thread);
}
