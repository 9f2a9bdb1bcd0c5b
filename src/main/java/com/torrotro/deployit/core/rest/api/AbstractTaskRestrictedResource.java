/*
 * Decides whether the current user may see an archived task, using only the task's string
 * metadata. A task is classed as cloud when it has a cloudOperation entry, as control when
 * taskType is CONTROL, and as deployment otherwise; each class has a boolean check for
 * hasTaskPermission and a throwing check for checkAccessTo. Deployment checks resolve the
 * application name to a repository id through the injected RepositoryService.
 */
package com.torrotro.deployit.core.rest.api;

import ai.digital.deploy.sql.http.enricher.PaginationService;
import com.google.common.base.Strings;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.repository.ConfigurationItemData;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.permission.DeployitPermissions;
import com.torrotro.deployit.security.permission.PermissionHelper;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.deployit.task.TaskType;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class AbstractTaskRestrictedResource extends AbstractPagingResource {
    @Autowired
    protected PaginationService paginationService;

    public void setPaginationService(PaginationService paginationService) {
        this.paginationService = paginationService;
    }

    @Autowired
    protected RepositoryService repositoryService;

    protected void checkAccessTo(Map<String, String> taskMetadata) {
        boolean isControlTask = TaskType.CONTROL.name().equals(taskMetadata.get("taskType"));
        // Cloud classification wins: a task with cloudOperation set is treated as cloud even when
        // taskType is CONTROL.
        boolean isCloudTask = taskMetadata.get("cloudOperation") != null;
        if (isCloudTask) {
            doCloudTaskPermissionCheck(taskMetadata);
        } else if (isControlTask) {
            doControlTaskPermissionCheck(taskMetadata);
        } else {
            doDeploymentTaskPermissionCheck(taskMetadata);
        }
    }

    protected boolean hasTaskPermission(Map<String, String> taskMetadata) {
        boolean isControlTask = TaskType.CONTROL.name().equals(taskMetadata.get("taskType"));
        boolean isCloudTask = taskMetadata.get("cloudOperation") != null;
        if (isCloudTask) {
            return hasCloudTaskPermission(taskMetadata);
        } else {
            if (isControlTask) {
                // Same rules as doControlTaskPermissionCheck, as a boolean, so search filtering
                // and direct access agree.
                return hasTargetOrIsAdmin(taskMetadata) && hasControlTaskPermission(taskMetadata);
            } else {
                return hasDeploymentTaskPermission(taskMetadata, getApplicationId(taskMetadata));
            }
        }
    }

    private void doDeploymentTaskPermissionCheck(Map<String, String> taskMetadata) {
        final String appId = getApplicationId(taskMetadata);
        // An unresolvable application raises a general DeployitException rather than
        // PermissionDeniedException, so the caller sees a lookup failure instead of a denial.
        if (appId == null) {
            throw new DeployitException("Unable to locate application for report");
        }
        if (!hasDeploymentTaskPermission(taskMetadata, appId)) {
            throw PermissionDeniedException.withMessage("You need read permissions for both the environment and application to view the archived task.");
        }
    }

    private boolean hasDeploymentTaskPermission(Map<String, String> taskMetadata, String appId) {
        final String envId = taskMetadata.get("environment_id");
        // Requires READ on both environment_id and the resolved application; a null appId denies
        // without consulting permissions.
        return null != appId && hasPermission(PlatformPermissions.READ, envId) && hasPermission(PlatformPermissions.READ, appId);
    }

    private String getApplicationId(Map<String, String> taskMetadata) {
        final String appName = taskMetadata.get("application");
        // Searches the repository for applications with the metadata name; zero or several matches
        // yield null, e.g. two matching applications make the id unresolvable.
        List<ConfigurationItemData> applications = repositoryService.list(new SearchParameters().setType(Type.valueOf(Application.class)).setName(appName));
        if (applications.size() != 1) {
            return null;
        }
        return applications.get(0).getId();
    }

    private void doControlTaskPermissionCheck(Map<String, String> taskMetadata) {
        if (!hasTargetOrIsAdmin(taskMetadata)) {
            throw PermissionDeniedException.withMessage("Control tasks that don't have their target CI archived can only be viewed by admin.");
        }
        if (!hasControlTaskPermission(taskMetadata)) {
            throw PermissionDeniedException.withMessage("You need controltask#execute permission on an archived control task's target CI to view it.");
        }

    }

    private boolean hasTargetOrIsAdmin(Map<String, String> taskMetadata) {
        // A control task without a target CI is visible only to admins; with a target, its execute
        // permission is checked next.
        return !Strings.isNullOrEmpty(taskMetadata.get("controlTaskTargetCI")) || PermissionHelper.isCurrentUserAdmin();
    }

    private boolean hasControlTaskPermission(Map<String, String> taskMetadata) {
        // Scoped to the target CI id, which is null when an admin views a control task that has no
        // target.
        return hasPermission(DeployitPermissions.CONTROLTASK_EXECUTE, taskMetadata.get("controlTaskTargetCI"));
    }

    private boolean hasCloudTaskPermission(Map<String, String> taskMetadata) {
        final String cloudEnvId = taskMetadata.get("cloudEnvironmentId");
        final String cloudTemplId = taskMetadata.get("cloudEnvironmentTemplateId");
        // A cloud task needs READ on both its cloud environment id and its environment template
        // id.
        return hasPermission(PlatformPermissions.READ, cloudEnvId) && hasPermission(PlatformPermissions.READ, cloudTemplId);
    }

    private void doCloudTaskPermissionCheck(Map<String, String> taskMetadata) {
        if (!hasCloudTaskPermission(taskMetadata)) {
            throw PermissionDeniedException.withMessage("You need read permissions for both the environment and the environment template to view the archived cloud task.");
        }
    }

}
