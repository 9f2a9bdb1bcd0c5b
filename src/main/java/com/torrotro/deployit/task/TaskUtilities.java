package com.torrotro.deployit.task;

public class TaskUtilities {

    /**
     * Check if this thread is interrupted and throw an {@link AbortedException} if it is.
     *
     * This has to be called by a cooperating thread.
     *
     * @throws AbortedException if this thread has been interrupted.
     */
    public static void checkAbortion() {
        // isInterrupted leaves the flag set, so Task.isAborted still sees the interrupt after this
        // exception.
        if (Thread.currentThread().isInterrupted()) {
            throw new AbortedException();
        }
    }
}
