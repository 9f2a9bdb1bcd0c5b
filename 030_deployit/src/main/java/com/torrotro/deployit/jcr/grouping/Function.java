/*
 * A named function that computes a value from a previous value and a deployment task.
 */
package com.torrotro.deployit.jcr.grouping;

import com.torrotro.deployit.task.DeploymentTaskInfo;

public interface Function<T> {
    T invoke(Object previousValue, DeploymentTaskInfo task);
    String getName();
}
