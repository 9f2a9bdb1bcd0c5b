/*
 * Variant of Top5DeploymentsByState whose filter keeps only lines in the DONE state that recorded
 * at least one failure.
 */
package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.torrotro.deployit.task.Task;
import com.torrotro.deployit.task.TaskArchive;

import java.util.Map;

/**
 * Top 5 Retried.
 */
public class Top5RetriedDeployments extends Top5DeploymentsByState {

    private Top5RetriedDeployments(TaskArchive taskArchive) {
        this.taskArchive = taskArchive;
    }

    public static final Widget getInstance(TaskArchive taskArchive) {
        return new Top5RetriedDeployments(taskArchive);
    }

    @Override
    boolean accept(Map<String, Object> line) {
        // The casts expect STATE to hold a Task.State and FAILURE_COUNT to hold an Integer.
        return Task.State.DONE.equals((Task.State) line.get(STATE)) && ((Integer) line.get(FAILURE_COUNT)).intValue() > 0;
    }

}
