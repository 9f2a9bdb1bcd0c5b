/*
 * Collects each task record's duration in milliseconds into a list. Invoke appends to the list
 * passed as the previous value, or to a new list on the first call, and returns that list.
 */
package com.torrotro.deployit.jcr.grouping;

import com.google.common.collect.Lists;
import com.torrotro.deployit.task.DeploymentTaskInfo;

import java.util.List;

public class Duration implements Function<List<Long>> {

    private final String name;

    public Duration(String name) {
        this.name = name;
    }

    @Override
    public List<Long> invoke(Object previousValue, DeploymentTaskInfo taskInfo) {
        List<Long> durations = null;
        if (previousValue != null) {
            durations = (List<Long>) previousValue;
        } else {
            durations = Lists.newArrayList();
        }
        // The list is changed in place, so the stored value and the returned value are the same
        // object.
        durations.add(taskInfo.getDurationInMillis());
        return durations;
    }

    @Override
    public String getName() {
        return name;
    }
}
