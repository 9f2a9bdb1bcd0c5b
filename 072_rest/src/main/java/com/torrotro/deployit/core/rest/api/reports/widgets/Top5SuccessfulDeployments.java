/*
 * Variant of Top5DeploymentsByState whose filter keeps only lines in the DONE state with no
 * recorded failures.
 */
package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.torrotro.deployit.task.Task;
import com.torrotro.deployit.task.TaskArchive;

import java.util.Map;

/**
 * Top 5 Successful.
 */
public class Top5SuccessfulDeployments extends Top5DeploymentsByState {

    private Top5SuccessfulDeployments(TaskArchive taskArchive) {
        this.taskArchive = taskArchive;
    }

    public static final Widget getInstance(TaskArchive taskArchive) {
        return new Top5SuccessfulDeployments(taskArchive);
    }

    @Override
    boolean accept(Map<String, Object> line) {
        // Unlike the retried widget, this one requires a failure count of exactly zero, so the two
        // filters never both accept the same line.
        return Task.State.DONE.equals((Task.State) line.get(STATE)) && ((Integer) line.get(FAILURE_COUNT)).intValue() == 0;
    }
}
