/*
 * Five deployment result values, with TOTAL listed alongside the four outcomes.
 */
package com.torrotro.deployit.task.archive;

public enum DeploymentResult {
    FAILED,
    SUCCESS,
    ABORTED,
    ROLLBACK,
    TOTAL
}
