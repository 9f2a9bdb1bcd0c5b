/*
 * Wraps an engine TaskWithSteps for the older CLI. It hands the task to TaskInfo as its TaskState
 * and keeps the stepped type for getTask.
 */
package com.torrotro.deployit.cli.api.legacy;

import com.torrotro.deployit.engine.api.execution.TaskWithSteps;

import java.util.ArrayList;
import java.util.List;

/** A task with its steps as the older CLI showed it. */
public class FullTaskInfo extends TaskInfo {
    private final TaskWithSteps task;

    public FullTaskInfo(TaskWithSteps task) {
        super(task);
        this.task = task;
    }

    /**
     * Returns a new list with one wrapper per task, in input order. An empty input gives an empty
     * list.
     */
    public static List<FullTaskInfo> asFullList(List<TaskWithSteps> tasks) {
        List<FullTaskInfo> infos = new ArrayList<>();
        for (TaskWithSteps task : tasks) {
            infos.add(new FullTaskInfo(task));
        }
        return infos;
    }

    public TaskWithSteps getTask() {
        return task;
    }
}
