/*
 * Runs discovery steps: each added Step is wrapped in a TaskStep, and execute runs them in the
 * order they were added. Each step gets a fresh TaskExecutionContext built from the same info map.
 * Execution stops at the first step that reports failure. getChanges is not supported.
 */
package com.torrotro.deployit.translation;

import com.google.common.collect.Lists;
import com.torrotro.deployit.Change;
import com.torrotro.deployit.ChangePlan;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.task.TaskExecutionContext;
import com.torrotro.deployit.task.TaskStep;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DiscoveryChangePlan implements ChangePlan {

    private final List<TaskStep> taskSteps = Lists.newArrayList();

    @Override
    public List<Change<?>> getChanges() {
        throw new UnsupportedOperationException("Discovery mechanism does not support this method.");
    }

    @Override
    public void addSteps(List<Step> steps) {
        for (Step step : steps) {
            taskSteps.add(new TaskStep(step));
        }
    }

    @Override
    public void execute(Map<String, Object> info) {
        // The failure check comes right after each step runs, so no step after a failed one is
        // executed.
        for (TaskStep taskStep : taskSteps) {
            taskStep.execute(new TaskExecutionContext(info));
            if (taskStep.isFailed()) {
                // When the step has no log text the message simply ends with "failed. ", with no
                // extra info appended.
                String additionalErrorInfo = "";
                if (StringUtils.isNotEmpty(taskStep.getLog())) {
                    additionalErrorInfo = "Additional Info: " + taskStep.getLog();
                }
                throw new RuntimeException("Discovery Step " + taskStep.getImplementation() + " failed. " + additionalErrorInfo);
            }
        }
    }

}
