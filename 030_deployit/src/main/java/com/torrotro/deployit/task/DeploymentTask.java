/*
 * Extends the generic task with what a deployment needs: the application name and version, the
 * environment name and id, and the working directories the task owns. The public constructor wraps
 * deployment steps and keeps a repository service and any work dirs. The other constructors
 * rebuild a task from existing TaskStep lists and a state, with no repository service. destroy
 * deletes every work dir before delegating to Task.destroy, which Task calls after reaching DONE
 * or CANCELLED. Subclasses report whether the deployment is initial, an upgrade, an undeploy or
 * unknown.
 */
package com.torrotro.deployit.task;

import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentStep;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.WorkDir;

import java.util.ArrayList;
import java.util.List;

public abstract class DeploymentTask extends Task {

    public enum DeploymentType {
        INITIAL,
        UPGRADE,
        UNDEPLOY,
        UNKNOWN
    }

    /**
     * Starts as an empty list, so destroy has nothing to loop over when the constructor gets no
     * work dirs or a null varargs array.
     */
    private ArrayList<WorkDir> workDirs = Lists.newArrayList();
    /**
     * Transient, so the repository service is not written when tasks are serialized for recovery
     * and comes back null.
     */
    protected final transient RepositoryService repositoryService;
    private String applicationName;
    private String applicationVersion;
    private String environment;
    private String environmentId;

    public DeploymentTask(List<? extends DeploymentStep> steps, RepositoryService repositoryService, WorkDir... workDirs) {
        // The raw cast passes the deployment step list to Task's constructor despite its generic
        // bound.
        super((List) steps);
        this.repositoryService = repositoryService;
        // An explicit null varargs array leaves the empty default in place.
        if (workDirs != null) {
            this.workDirs = Lists.newArrayList(workDirs);
        }
    }

    protected DeploymentTask(List<TaskStep> steps, State state) {
        // The cursor is set to the list size, so a rebuilt task counts every step as handed out;
        // with 3 steps the cursor is 3 and hasMoreSteps is false.
        this(new StepList(steps, steps.size()), state);
    }

    DeploymentTask(StepList steps, State state) {
        super(steps, state);

        repositoryService = null;	// tasks built from existing steps have no repository service
    }

    @Override
    public void destroy() {
        // Work dirs are deleted before the parent's destroy runs.
        for (WorkDir workDir : workDirs) {
            workDir.delete();
        }
        super.destroy();
    }

    protected void initFromDeployment(DeployedApplication deployedApplication) {
        setApplicationName(deployedApplication.getVersion().getApplication().getName());
        setApplicationVersion(deployedApplication.getVersion().getVersion());
        setEnvironment(deployedApplication.getEnvironment().getName());
        // environmentId has no setter, so this is the only place it is filled.
        environmentId = deployedApplication.getEnvironment().getId();
    }

    public String getApplicationName() {
        return this.applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getApplicationVersion() {
        return this.applicationVersion;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public String getEnvironment() {
        return this.environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getEnvironmentId() {
        return environmentId;
    }

    public abstract DeploymentType getDeploymentType();

}
