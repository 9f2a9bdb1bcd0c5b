package com.torrotro.deployit.engine.tasker;

import com.torrotro.deployit.engine.api.execution.TaskWithSteps;

/**
 * Interface which can be implemented by any object that wants to be notified
 * when an executed Task is archived.
 */
public interface Archive {

    /**
     * Archive an implementation of a {@link com.torrotro.deployit.engine.api.execution.TaskWithSteps}
     *
     * @param task Task that has been executed
     */
    void archive(TaskWithSteps task);
}
