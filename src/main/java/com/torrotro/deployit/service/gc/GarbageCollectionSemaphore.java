/*
 * Lets only one caller at a time hold a process-wide slot, released when a task reaches STOPPED or
 * EXECUTED. The flag is static, so every instance of this listener and every caller of
 * claimProcessSlot share it; step events are ignored.
 */
package com.torrotro.deployit.service.gc;

import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.engine.spi.execution.StepExecutionStateEvent;
import com.torrotro.deployit.engine.spi.execution.TaskExecutionStateEvent;

import java.util.concurrent.atomic.AtomicBoolean;

public class GarbageCollectionSemaphore implements ExecutionStateListener {

    /**
     * True while the slot is held.
     */
    private static final AtomicBoolean progress = new AtomicBoolean(false);

    public void stepStateChanged(StepExecutionStateEvent event) {
    }

    public void taskStateChanged(TaskExecutionStateEvent event) {
        if (event.currentState() == TaskExecutionState.STOPPED) {
            progress.set(false);
        } else if (event.currentState() == TaskExecutionState.EXECUTED) {
            progress.set(false);
        }
    }

    public static boolean claimProcessSlot() {
        // Atomically flips false to true, so at most one caller gets true until a listener sees a
        // task stop or finish executing.
        return progress.compareAndSet(false, true);
    }
}
