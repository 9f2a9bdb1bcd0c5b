/*
 * Decides whether the current user may view an archived task, using only the task's string
 * metadata map. Admins pass at once; other users go to one of three routes. Cloud tasks, marked by
 * a non-null "cloudOperation", need read on the cloud environment and its template. Control tasks
 * need read on their target CI. All other tasks are deployment tasks and need read on both the
 * application and the environment. The application and environment ids are resolved through the
 * repository. checkAccessTo throws on denial, while hasTaskPermission returns a boolean for
 * filtering.
 */
package com.torrotro.deployit.core.rest.api;

import ai.digital.deploy.sql.http.enricher.PaginationService;
import ai.digital.deploy.tasker.common.TaskType;

import com.google.common.base.Strings;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.repository.ConfigurationItemData;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.permission.PermissionHelper;
import com.torrotro.deployit.task.archive.TaskArchive;
import com.torrotro.deployit.task.archive.TaskArchiveQueue;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Provides functionality related to archived tasks.
 */
public class AbstractTaskRestrictedResource extends AbstractSecuredResource {

    @Autowired
    protected TaskArchive taskArchive;

    @Autowired
    protected TaskArchiveQueue taskArchiveQueue;

    @Autowired
    protected PaginationService paginationService;

    /**
     * Used by searchCiIdByCriteria to turn names and internal ids from task metadata into CI ids.
     */
    @Autowired
    protected RepositoryService repositoryService;

    @Autowired
    protected ReportGenerator reportGenerator;

    /**
     * Throws PermissionDeniedException when access is denied. A deployment task whose application
     * cannot be resolved gets a DeployitException instead.
     */
    protected void checkAccessTo(Map<String, String> taskMetadata) {
        if (PermissionHelper.isCurrentUserAdmin()) {
            return;
        }

        boolean isControlTask = TaskType.CONTROL.name().equals(taskMetadata.get("taskType"));
        boolean isCloudTask = taskMetadata.get("cloudOperation") != null;
        // The cloud test comes first, so a task with both "cloudOperation" and taskType CONTROL is
        // checked as a cloud task.
        if (isCloudTask) {
            doCloudTaskPermissionCheck(taskMetadata);
        } else if (isControlTask) {
            doControlTaskPermissionCheck(taskMetadata);
        } else {
            doDeploymentTaskPermissionCheck(taskMetadata);
        }
    }

    /**
     * Checks whether the current user has read permissions for a certain task.
     *
     * @param taskMetadata metadata of task to check
     * @return true if the user has permission, false otherwise
     */
    protected boolean hasTaskPermission(Map<String, String> taskMetadata) {
        // Classifies the task the same way as checkAccessTo, but has no admin shortcut at the top;
        // admin status only enters through hasTargetOrIsAdmin on the control route.
        boolean isControlTask = TaskType.CONTROL.name().equals(taskMetadata.get("taskType"));
        boolean isCloudTask = taskMetadata.get("cloudOperation") != null;
        if (isCloudTask) {
            return hasCloudTaskPermission(taskMetadata);
        } else if (isControlTask) {
            return hasTargetOrIsAdmin(taskMetadata) && hasControlTaskViewPermission(taskMetadata);
        } else {
            String environmentId = getEnvironmentId(taskMetadata);
            return hasDeploymentTaskPermission(taskMetadata, getApplicationId(taskMetadata), environmentId);
        }
    }

    private void doDeploymentTaskPermissionCheck(Map<String, String> taskMetadata) {
        String appId = getApplicationId(taskMetadata);
        // An application that no longer resolves to exactly one CI fails here, before any
        // permission check runs.
        if (appId == null) {
            throw new DeployitException("Unable to locate application for report");
        }

        String environmentId = getEnvironmentId(taskMetadata);
        if (!hasDeploymentTaskPermission(taskMetadata, appId, environmentId)) {
            // A null environment id means the internal id matched no single environment, or that
            // no environment id was stored; either way it is reported as a deleted environment.
            if (environmentId == null) {
                throw PermissionDeniedException.withMessage(
                        "This environment is no longer available and may have been deleted.\n" +
                                "Only Administrator users can access details of deleted environments.");
            } else {
                throw PermissionDeniedException.withMessage(
                        "You need read permissions for both the environment and application to view the archived task.");
            }
        }
    }

    private boolean hasDeploymentTaskPermission(Map<String, String> taskMetadata, String appId, String environmentId) {
        // A null appId short-circuits to false before any permission lookup, so the repository and
        // permission checks run only for a resolved application.
        return appId != null && hasReadPermission(environmentId) && hasReadPermission(appId);
    }

    private String getApplicationId(Map<String, String> taskMetadata) {
        // The internal id is preferred over the name when both are present. Integer.parseInt
        // throws NumberFormatException if the stored value is not numeric.
        if (taskMetadata.containsKey("application_internal_id")) {
            Integer internalAppId = Integer.parseInt(taskMetadata.get("application_internal_id"));
            return getCiIdByInternalId(internalAppId, Application.class);
        } else {
            return getApplicationByName(taskMetadata.get("application"));
        }
    }

    private String getEnvironmentId(Map<String, String> taskMetadata) {
        if (taskMetadata.containsKey("environment_internal_id")) {
            return getCiIdByInternalId(Integer.parseInt(taskMetadata.get("environment_internal_id")), Environment.class);
        } else {
            // Without an internal id, the stored environment id is returned as is, with no
            // repository lookup to confirm it still exists.
            return taskMetadata.get("environment_id");
        }
    }

    private String getApplicationByName(String name) {
        SearchParameters criteria = new SearchParameters().
                setType(Type.valueOf(Application.class)).
                setName(name);

        return searchCiIdByCriteria(criteria);
    }

    private String getCiIdByInternalId(Integer internalId, Class ciType) {
        SearchParameters criteria = new SearchParameters().
                setType(Type.valueOf(ciType)).
                setInternalId(internalId);

        return searchCiIdByCriteria(criteria);
    }

    private String searchCiIdByCriteria(SearchParameters criteria) {
        List<ConfigurationItemData> cis = repositoryService.list(criteria);
        // Only a single match yields an id. For example, two applications sharing the searched
        // name give a two-element list and so null, the same as no match.
        return cis.size() == 1 ? cis.get(0).getId() : null;
    }

    private void doControlTaskPermissionCheck(Map<String, String> taskMetadata) {
        // Reached only for non-admins via checkAccessTo, since admins return early there. So this
        // fails exactly when "controlTaskTargetCI" is missing or empty.
        if (!hasTargetOrIsAdmin(taskMetadata))
            throw PermissionDeniedException.withMessage("Control tasks that don't have their target CI archived can only be viewed by admin.");
        if (!hasControlTaskViewPermission(taskMetadata))
            throw PermissionDeniedException.withMessage("You need read permission on an archived control task's target CI to view it.");
    }

    private boolean hasTargetOrIsAdmin(Map<String, String> taskMetadata) {
        return !Strings.isNullOrEmpty(taskMetadata.get("controlTaskTargetCI")) || PermissionHelper.isCurrentUserAdmin();
    }

    private boolean hasControlTaskViewPermission(Map<String, String> taskMetadata) {
        return hasReadPermission(taskMetadata.get("controlTaskTargetCI"));
    }

    private boolean hasCloudTaskPermission(Map<String, String> taskMetadata) {
        String cloudEnvId = taskMetadata.get("cloudEnvironmentId");
        String cloudTemplId = taskMetadata.get("cloudEnvironmentTemplateId");
        return hasReadPermission(cloudEnvId) && hasReadPermission(cloudTemplId);
    }

    private void doCloudTaskPermissionCheck(Map<String, String> taskMetadata) {
        if (!hasCloudTaskPermission(taskMetadata))
            throw PermissionDeniedException.withMessage(
                    "You need read permissions for both the environment and the environment template to view the archived cloud task.");
    }

    /**
     * These setters let callers replace the autowired collaborator outside field injection.
     */
    public void setPaginationService(PaginationService paginationService) {
        this.paginationService = paginationService;
    }

    public void setReportGenerator(ReportGenerator reportGenerator) {
        this.reportGenerator = reportGenerator;
    }

}
