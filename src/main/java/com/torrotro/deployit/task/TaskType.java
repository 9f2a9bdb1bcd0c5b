/*
 * Seven task kinds that ArchivedTaskSearchParameters filters on through its task type sets.
 */
package com.torrotro.deployit.task;

public enum TaskType {
    INITIAL, UPGRADE, UNDEPLOY, ROLLBACK, INSPECTION, CONTROL, DEFAULT
}
