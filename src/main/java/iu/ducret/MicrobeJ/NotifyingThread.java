package iu.ducret.MicrobeJ;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs a task in the background and tells its ThreadListeners when it starts and ends. A silent
 * thread is one that a newer task may replace while it still runs.
 */
public class NotifyingThread extends Thread {

    /**
     * Copy-on-write, so listeners can be added while run() walks the list on the worker thread.
     */
    private final CopyOnWriteArrayList<ThreadListener> listeners = new CopyOnWriteArrayList<ThreadListener>();
    private final boolean silent;
    /**
     * Set by interrupt() and never cleared, unlike the Thread flag that a thrown
     * InterruptedException or Thread.interrupted() clears.
     */
    private volatile boolean interrupted;

    public NotifyingThread(Runnable task) {
        this(task, false);
    }

    public NotifyingThread(Runnable task, boolean silent) {
        super(task);
        this.silent = silent;
    }

    public void addListener(ThreadListener listener) {
        // The same listener is added only once.
        listeners.addIfAbsent(listener);
    }

    public boolean isSilent() {
        return silent;
    }

    @Override
    public void interrupt() {
        interrupted = true;
        super.interrupt();
    }

    /**
     * The interrupt flag is kept until the listeners were told, even when the task cleared it.
     */
    @Override
    public boolean isInterrupted() {
        return interrupted || super.isInterrupted();
    }

    @Override
    public void run() {
        for (ThreadListener listener : listeners) {
            listener.threadStarted(this);
        }
        try {
            super.run();
        } finally {
            if (isInterrupted()) {
                for (ThreadListener listener : listeners) {
                    listener.threadInterrupted(this);
                }
            }
            for (ThreadListener listener : listeners) {
                listener.threadCompleted(this);
            }
        }
    }
}
