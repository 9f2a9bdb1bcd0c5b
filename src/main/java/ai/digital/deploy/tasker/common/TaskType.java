/*
 * Declares a fixed set of seven task type constants, without fields or methods.
 */
package ai.digital.deploy.tasker.common;

public enum TaskType {
    INITIAL,
    UPGRADE,
    UNDEPLOY,
    ROLLBACK,
    INSPECTION,
    CONTROL,
    DEFAULT,
}
