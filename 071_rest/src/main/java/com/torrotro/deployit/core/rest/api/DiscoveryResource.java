/*
 * Serves inspection requests in three calls. prepare wraps a configuration item in an Inspection;
 * the item is either passed in or read from the repository by id. createTask turns that inspection
 * into a discovery task registered with the execution engine. retrieveInspectionResults returns
 * the discovered items once the engine no longer holds the task. Every call first checks the
 * discovery permission, and results are returned only to the user recorded as owner.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.rest.resteasy.WorkDirTemplate;
import com.torrotro.deployit.core.rest.resteasy.Workdir;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.engine.api.InspectionService;
import com.torrotro.deployit.engine.api.dto.Inspection;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.tasker.Task;
import com.torrotro.deployit.engine.tasker.TaskExecutionEngine;
import com.torrotro.deployit.engine.tasker.TaskNotFoundException;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.permission.DeployitPermissions;
import com.torrotro.deployit.service.discovery.DiscoveryResult;
import com.torrotro.deployit.service.discovery.DiscoveryService;
import com.torrotro.deployit.task.archive.JcrTaskArchive;

import java.util.List;

import javax.ws.rs.PathParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;

@Controller
public class DiscoveryResource extends AbstractSecuredResource implements InspectionService {

    @Autowired
    private DiscoveryService discoveryService;
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private TaskExecutionEngine engine;
    @Autowired
    private JcrTaskArchive taskArchive;
    @Value("#{recoveryDir}")
    private String recoveryDir;

    @Override
    public Inspection prepare(final ConfigurationItem configurationItem) {
        checkPermission(DeployitPermissions.DISCOVERY);
        return new Inspection(configurationItem);
    }

    @Override
    public Inspection prepare(final String id) {
        checkPermission(DeployitPermissions.DISCOVERY);
        final ConfigurationItem read = repositoryService.read(id);
        return new Inspection(read);
    }

    @Override
    @Workdir
    public String createTask(final Inspection inspection) {
        // The task is prepared inside a work-directory callback, so the discovery service receives
        // the work directory to use, and the template's clean-on-exception handling covers
        // failures during preparation.
        return WorkDirTemplate.cleanOnException(new WorkDirTemplate.Callback<String>() {
            @Override
            public String doWithWorkdir(final WorkDir workDir) {
                // The permission is checked inside the callback, so a refused caller fails after
                // the work directory is set up and goes through the same exception handling.
                checkPermission(DeployitPermissions.DISCOVERY);

                final TaskSpecification taskSpecification = discoveryService.prepareDiscovery(inspection.getConfigurationItem(), workDir);
                logger.info("Creating inspection task for [{}]", inspection.getConfigurationItem());

                // The string from register is returned to the caller, and
                // retrieveInspectionResults expects it back as taskId.
                return engine.register(taskSpecification);
            }
        });
    }

    @Override
    public List<ConfigurationItem> retrieveInspectionResults(@PathParam("taskId") String taskId) {
        checkPermission(DeployitPermissions.DISCOVERY);
        logger.info("Retrieving discovery results for task [{}]", taskId);

        try {
            // Finding the task in the engine counts as not finished: the method logs the current
            // step and always throws. Results are served only once retrieve throws
            // TaskNotFoundException.
            final Task task = engine.retrieve(taskId);

            logger.warn("Attempt to retrieve discovery results from a still-running task");
            int currentStepNr = task.getCurrentStepNr();
            final StepState currentStep = task.getStep(currentStepNr);
            logger.warn("task [{}], state [{}], current step [{}/{}], description [{}], log: [{}]", taskId, task.getState(), currentStepNr, task.getNrSteps(), currentStep.getDescription(), currentStep.getLog());
            throw new Checks.ConditionFailedException("Task [%s] is not yet finished.", taskId);

        } catch (TaskNotFoundException tnfe) {
            // Results come from the discovery service by task id, and the stored owner must equal
            // the authenticated user name, or the request fails.
            final DiscoveryResult discoveryResults = discoveryService.getDiscoveryResults(taskId);
            if (!discoveryResults.getOwner().equals(Permissions.getAuthenticatedUserName())) {
                throw new Checks.ConditionFailedException("You were not the owner of task [%s]", taskId);
            }
            return discoveryResults.getItems();
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(DiscoveryResource.class);
}
