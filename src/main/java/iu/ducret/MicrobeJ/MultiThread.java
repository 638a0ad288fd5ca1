package iu.ducret.MicrobeJ;

/**
 * A set of worker threads, one per available processor (as set in ImageJ), that the caller fills
 * and then starts and waits for.
 */
public class MultiThread {

    public final Thread[] threads;

    public MultiThread() {
        // At least one slot, even when the ImageJ thread count is zero or negative.
        threads = new Thread[Math.max(1, ij.Prefs.getThreads())];
    }

    /**
     * Starts every thread set in the array, then waits until all have ended.
     */
    public void startAndJoin() {
        // Every thread is started before any join, so the workers run side by side.
        for (Thread t : threads) {
            if (t != null) {
                t.start();
            }
        }
        try {
            for (Thread t : threads) {
                if (t != null) {
                    t.join();
                }
            }
        } catch (InterruptedException ex) {
            // When the waiting thread is interrupted, the workers are interrupted too, and the
            // flag is set again for the caller.
            for (Thread t : threads) {
                if (t != null) {
                    t.interrupt();
                }
            }
            Thread.currentThread().interrupt();
        }
    }
}
