/*
 * Counts task records per group: each invoke takes the running total stored under this function's
 * name and returns it plus one. When nothing is stored yet it returns 1.
 */
package com.torrotro.deployit.jcr.grouping;

import com.torrotro.deployit.task.DeploymentTaskInfo;

public class Count implements Function<Integer> {
    private final String name;

    public Count(String name) {
        this.name = name;
    }

    @Override
    public Integer invoke(Object previousValue, DeploymentTaskInfo taskInfo) {
        Integer newValue = 1;
        if (previousValue != null) {
            newValue = (Integer) previousValue + 1;
        }
        return newValue;
    }

    @Override
    public String getName() {
        return name;
    }
}
