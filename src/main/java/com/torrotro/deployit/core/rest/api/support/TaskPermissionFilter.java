/*
 * Decides whether a task is shown from two metadata entries, environment_id and taskType. test
 * lets the task through when either entry is missing or the type name is unknown. Otherwise it
 * maps the type to the permission to check on that environment and returns false when the check
 * fails. Every check is answered by the Permission's own handler.
 */
package com.torrotro.deployit.core.rest.api.support;

import com.torrotro.deployit.engine.api.execution.SerializableTask;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.task.TaskMetadata;
import com.torrotro.deployit.task.TaskType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.torrotro.deployit.security.permission.DeployitPermissions.CONTROLTASK_EXECUTE;
import static com.torrotro.deployit.security.permission.DeployitPermissions.DEPLOY_INITIAL;
import static com.torrotro.deployit.security.permission.DeployitPermissions.DEPLOY_UPGRADE;
import static com.torrotro.deployit.security.permission.DeployitPermissions.DISCOVERY;
import static com.torrotro.deployit.security.permission.DeployitPermissions.UNDEPLOY;

/**
 * Predicate that decides which tasks the current user may see. Each task type is checked
 * against its own permission on the task's environment.
 */
public class TaskPermissionFilter implements java.util.function.Predicate<SerializableTask> {
  
  private static final Logger logger = LoggerFactory.getLogger(TaskPermissionFilter.class);
  
  @Override public boolean test(SerializableTask taskState) {
    String envId = TaskMetadata.getMetadata(taskState, "environment_id");
    TaskType taskType = getTaskType(taskState);
    // A missing environment or an unrecognised type goes to the else branch and includes the task.
    // For example, a taskType of "FOO" makes getTaskType return null, so the task is shown.
    if (envId != null && taskType != null) {
      switch (taskType) {
        case INITIAL:
          if (hasPermission(DEPLOY_INITIAL, envId)) {
            logger.debug("including task {} user has initial deploy rights on {}", taskState.getId(), envId);
            return true;
          }
          break;
        case UPGRADE:
          if (hasPermission(DEPLOY_UPGRADE, envId)) {
            logger.debug("including task {} user has upgrade rights on {}", taskState.getId(), envId);
            return true;
          }
          break;
        case INSPECTION:
          // Discovery is checked with a null id, not against envId.
          if (hasPermission(DISCOVERY)) {
            logger.debug("including task {} user has discovery rights", taskState.getId());
            return true;
          }
          break;
        case CONTROL:
          if (hasPermission(CONTROLTASK_EXECUTE, envId)) {
            logger.debug("including task {} user has controltask rights on {}", taskState.getId(), envId);
            return true;
          }
          break;
        case UNDEPLOY:
          if (hasPermission(UNDEPLOY, envId)) {
            logger.debug("including task {} user has undeploy rights on {}", taskState.getId(), envId);
            return true;
          }
          break;
        case ROLLBACK:
          // Rollback is shown to a user with either upgrade or initial deploy rights on the
          // environment.
          if (hasPermission(DEPLOY_UPGRADE, envId) || hasPermission(DEPLOY_INITIAL, envId)) {
            logger.debug("including task {} user has undeploy rights on {}", taskState.getId(), envId);
            return true;
          }
      }
      // Reached when the matching check fails, or for a type that has no case here.
      return false;
    } else {
      // task without environment e.g discovery
      logger.debug("including non deployment task {}", taskState.getId());
      return true;
    }
    
  }
  
  /**
   * Uses TaskType.valueOf, which needs an exact constant name. It returns null for an absent or
   * unmatched name instead of throwing.
   */
  private TaskType getTaskType(SerializableTask taskState) {
    String taskType = TaskMetadata.getMetadata(taskState, "taskType");
    if (taskType == null) {
      return null;
    }
    try {
      return TaskType.valueOf(taskType);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
  
  /**
   * Passes a null id, as used for the discovery check.
   */
  protected static boolean hasPermission(Permission permission) {
    return hasPermission(permission, null);
  }
  
  protected static boolean hasPermission(Permission permission, String id) {
    // Delegates to the handler supplied by the permission itself, passing the item id unchanged.
    return permission.getPermissionHandler().hasPermission(id);
  }
}
