/*
 * Deployed that runs a command line on a Host container, first uploading the artifacts it depends
 * on. The planner calls the @Create method when the deployed is created, and it adds a step that
 * executes the command. The @Destroy method adds a step that runs no command.
 */
package com.torrotro.deployit.plugin.cmd.deployed;

import com.torrotro.deployit.plugin.api.deployment.planning.Create;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.deployment.planning.Destroy;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.DeployableArtifact;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;
import com.torrotro.deployit.plugin.cmd.step.ExecuteCommandStep;
import com.torrotro.deployit.plugin.cmd.step.NoCommandStep;
import com.torrotro.deployit.plugin.overthere.Host;

import java.util.HashSet;
import java.util.Set;

/**
 * A command line run on a host; an argument ${name} stands for the uploaded file of the dependency so named.
 * Creating it runs the command; destroying it has no command to undo.
 */
@SuppressWarnings("serial")
@Metadata(description = "Command line executed on a host")
public class DeployedCommand extends BaseDeployed<Deployable, Host> {

    /**
     * May name a dependency as ${name}, which stands for that artifact's uploaded file.
     */
    @Property(size = Property.Size.LARGE, description = "Command line to execute on the host")
    private String commandLine;

    /**
     * Starts empty, so a command with no dependencies uploads nothing.
     */
    @Property(required = false, description = "Artifacts uploaded to the host before the command runs")
    private Set<DeployableArtifact> dependencies = new HashSet<>();

    @Create
    public void executeCreate(DeploymentPlanningContext ctx) {
        // Runs only on create; the step gets this deployed, so it reads the command line and
        // dependencies as they are when it runs.
        ctx.addStep(new ExecuteCommandStep(50, this));
    }

    @Destroy
    public void executeDestroy(DeploymentPlanningContext ctx) {
        // A step is still added on destroy, so the plan includes it even though no command undoes
        // the create.
        ctx.addStep(new NoCommandStep(40, this));
    }

    public String getCommandLine() {
        return commandLine;
    }

    public Set<DeployableArtifact> getDependencies() {
        return dependencies;
    }
}
