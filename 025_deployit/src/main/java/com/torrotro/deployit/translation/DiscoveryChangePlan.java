/*
 * Wraps discovery steps in TaskSteps and runs them in the order they were added. The first step
 * that fails stops the run with a RuntimeException; getChanges is not supported.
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

    public List<Change<?>> getChanges() {
        throw new UnsupportedOperationException("Discovery mechanism does not support this method.");
    }

    public void addSteps(List<Step> steps) {
        for (Step step : steps) {
            taskSteps.add(new TaskStep(step));

        }
    }

    public void execute(Map<String, Object> info) {
        for (TaskStep taskStep : taskSteps) {
            // Each step gets a fresh TaskExecutionContext over the same info map.
            taskStep.execute(new TaskExecutionContext(info));
            if (taskStep.isFailed()) {
                String additionalErrorInfo = "";
                // The log is appended only when not empty, so a step without a log yields just
                // "Discovery Step X failed. ".
                if(StringUtils.isNotEmpty(taskStep.getLog())){
                    additionalErrorInfo = "Additional Info: " + taskStep.getLog();
                }
                throw new RuntimeException("Discovery Step " + taskStep.getImplementation() + " failed. " + additionalErrorInfo);
            }
        }
    }

}
