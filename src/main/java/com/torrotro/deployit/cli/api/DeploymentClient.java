/*
 * Exposes the server's deployment operations to CLI scripts as the object named deployment. Each
 * call goes straight to a DeploymentProxy, and the response entity is cast to the declared DTO
 * with ResponseExtractor.getEntity. The calls form a sequence: prepareInitial or prepareUpgrade
 * yields a Deployment, the generate methods fill in deployed items, validate adds messages, and
 * deploy turns the Deployment into task information. Except for deploy, the methods that take a
 * Deployment return the Deployment from the server's response. The client keeps no deployment
 * state of its own, so a script carries each returned object into the next call.
 */
package com.torrotro.deployit.cli.api;

import com.torrotro.deployit.cli.CliObject;
import com.torrotro.deployit.cli.help.ClassHelp;
import com.torrotro.deployit.cli.help.MethodHelp;
import com.torrotro.deployit.cli.help.ParameterHelp;
import com.torrotro.deployit.core.api.DeploymentProxy;
import com.torrotro.deployit.core.api.dto.Deployment;
import com.torrotro.deployit.core.api.dto.FullTaskInfo;

import java.util.List;

import static com.torrotro.deployit.cli.rest.ResponseExtractor.getEntity;

@CliObject(name = "deployment")
@ClassHelp(description = "Perform tasks related to setting up deployments")
public class DeploymentClient extends DocumentedObject {

    /**
     * Taken from Proxies once at construction and reused for every call. It is null after the
     * no-argument constructor, and then every method here throws NullPointerException, since each
     * one dereferences it.
     */
    private final DeploymentProxy deploymentProxy;

    public DeploymentClient() {
        this.deploymentProxy = null;
    }

    public DeploymentClient(final Proxies proxies) {
        // Only the deployment proxy is kept; no other part of proxies is referenced by this
        // client.
        deploymentProxy = proxies.getDeployment();
    }

    @MethodHelp(
            description = "Prepare an initial deployment of a version to an environment",
            parameters = {
                    @ParameterHelp(name = "version", description = "The source deployment package that is to be deployed"),
                    @ParameterHelp(name = "environment", description = "The environment that you want to deploy to")
            },
            returns = "A deployment that can be edited further"
    )
    public Deployment prepareInitial(String version, String environment) {
        // The two strings are passed to the server unchanged. The cast assumes the entity is a
        // Deployment and throws ClassCastException otherwise, which holds for every cast in this
        // class.
        return (Deployment) getEntity(deploymentProxy.prepareInitial(version, environment));
    }

    @MethodHelp(
            description = "Prepare an upgrade deployment of an existing deployed application",
            parameters = {
                    @ParameterHelp(name = "version", description = "The source deployment package that is to be deployed"),
                    @ParameterHelp(name = "deployedApplication", description = "The deployed application that should be upgraded")
            },
            returns = "A deployment that can be edited further, with the deployed configuration items upgraded"
    )
    public Deployment prepareUpgrade(String version, String deployedApplication) {
        return (Deployment) getEntity(deploymentProxy.prepareUpgrade(version, deployedApplication));
    }

    @MethodHelp(
            description = "Generate all default deployed configuration items for deployment",
            parameters = {
                    @ParameterHelp(name = "deployment", description = "The deployment to generate all the deployed configuration items for")
            },
            returns = "The deployment updated with all the generated deployed configuration items"

    )
    public Deployment generateAllDeployeds(Deployment deployment) {
        // Generates for all deployables, whereas generateSelectedDeployeds limits generation to
        // the listed deployable ids.
        return (Deployment) getEntity(deploymentProxy.generateAllDeployeds(deployment));
    }

    @MethodHelp(
            description = "Generate default deployed configuration items for only the passed in deployables.",
            parameters = {
                    @ParameterHelp(name = "deployables", description = "The list of a deployable ids"),
                    @ParameterHelp(name = "deployment", description = "The deployment to generate the deployed configuration items for")
            },
            returns = "The deployment updated with all the generated deployed configuration items"
    )
    public Deployment generateSelectedDeployeds(List<String> deployables, Deployment deployment) {
        return (Deployment) getEntity(deploymentProxy.generateSelectedDeployeds(deployables, deployment));
    }

    @MethodHelp(
            description = "Generate default deployed configuration item for the deployable to the container",
            parameters = {
                    @ParameterHelp(name = "deployable", description = "The deployable to deploy"),
                    @ParameterHelp(name = "container", description = "The container to deploy to"),
                    @ParameterHelp(name = "deployment", description = "The deployment to generate the deployed configuration item for")
            },
            returns = "The deployment updated with the generated deployed configuration item"
    )
    public Deployment generateSingleDeployed(String deployable, String container, Deployment deployment) {
        // Makes the same server call as the four-argument overload with type set to null, so
        // generateSingleDeployed(d, c, dep) sends (d, c, null, dep).
        return (Deployment) getEntity(deploymentProxy.generateSingleDeployed(deployable, container, null, deployment));
    }

    @MethodHelp(
            description = "Generate default deployed configuration item for the deployable to the container of the specified type",
            parameters = {
                    @ParameterHelp(name = "deployable", description = "The deployable to deploy"),
                    @ParameterHelp(name = "container", description = "The container to deploy to"),
                    @ParameterHelp(name = "type", description = "The type of the deployed configuration item to generate"),
                    @ParameterHelp(name = "deployment", description = "The deployment to generate the deployed configuration item for")
            },
            returns = "The deployment updated with the generated deployed configuration item"
    )
    public Deployment generateSingleDeployed(String deployable, String container, String type, Deployment deployment) {
        // type names the deployed type to generate, and passing null makes this the same call as
        // the three-argument overload.
        return (Deployment) getEntity(deploymentProxy.generateSingleDeployed(deployable, container, type, deployment));
    }

    @MethodHelp(
            description = "Validate the deployment that you want to perform",
            parameters = {
                    @ParameterHelp(name = "deployment", description = "The deployment to validate")
            },
            returns = "The validated deployment with added validation messages"
    )
    public Deployment validate(Deployment deployment) {
        // Validation does not deploy. It returns the Deployment with messages attached, which can
        // be inspected before calling deploy.
        return (Deployment) getEntity(deploymentProxy.validate(deployment));
    }

    @MethodHelp(
            description = "Prepare the deployment, readying it for execution",
            parameters = {
                    @ParameterHelp(name = "deployment", description = "The deployment to perform")
            },
            returns = "The task information needed to start the deployment"
    )
    public FullTaskInfo deploy(Deployment deployment) {
        // Returns task information for a prepared task. Nothing in this method starts the task, so
        // starting it takes a separate call, such as the task methods on the deployit object.
        return (FullTaskInfo) getEntity(deploymentProxy.deploy(deployment));
    }

    @MethodHelp(
            description = "Undeploy the deployed application",
            parameters = {
                    @ParameterHelp(name = "deployedApplication", description = "The deployed application to undeploy")
            },
            returns = "The task information needed to start the undeployment"
    )
    public FullTaskInfo undeploy(String deployedApplication) {
        // Like deploy, this returns task info for a task that still has to be started: the server
        // prepares the undeployment, and deploy makes its task.
        return deploy((Deployment) getEntity(deploymentProxy.prepareUndeploy(deployedApplication)));
    }
}
