/*
 * Wraps one engine TaskState for the older CLI. It exposes the state unchanged and renders its id,
 * state and description for display.
 */
package com.torrotro.deployit.cli.api.legacy;

import com.torrotro.deployit.engine.api.execution.TaskState;

import java.util.ArrayList;
import java.util.List;

/** A task as the older CLI showed it, wrapping the engine's TaskState. */
public class TaskInfo {
    private final TaskState taskState;

    public TaskInfo(TaskState taskState) {
        this.taskState = taskState;
    }

    /**
     * Accepts a list of any TaskState subtype and returns a new list with one wrapper per element,
     * in the same order. The tasks themselves are referenced, not copied.
     */
    public static List<TaskInfo> asList(List<? extends TaskState> tasks) {
        List<TaskInfo> infos = new ArrayList<>();
        for (TaskState task : tasks) {
            infos.add(new TaskInfo(task));
        }
        return infos;
    }

    public TaskState getTaskState() {
        return taskState;
    }

    @Override
    public String toString() {
        // For example, id T1, state S and description D print as TaskInfo[T1, S, D]. A null
        // taskState throws NullPointerException here.
        return "TaskInfo[" + taskState.getId() + ", " + taskState.getState() + ", " + taskState.getDescription() + "]";
    }
}
