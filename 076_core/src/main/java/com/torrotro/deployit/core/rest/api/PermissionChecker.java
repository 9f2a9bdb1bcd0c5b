/*
 * Validates that the current user may perform a deployment and every dependency deployment it
 * brings along. Failures are raised as InvalidDeploymentException with user-facing messages. Each
 * deployment type maps to a deploy-initial, upgrade or undeploy permission, which is checked on
 * the target environment's id through that permission's handler. Dependencies arrive as a list of
 * lists and are flattened in order. Every dependency application must first pass READ, and then
 * each dependency deployment must pass its own deployment-type permission.
 */
package com.torrotro.deployit.core.rest.api;

import ai.digital.deploy.core.common.security.permission.DeployitPermissions;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.engine.api.dto.Deployment;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.security.permission.PlatformPermissions;

import java.util.List;

import org.springframework.stereotype.Component;

import static java.lang.String.format;

/**
 * Checks:
 * 1) the user has the correct Permission for the validated deployment
 * 2) the user has READ permission for all dependencies
 * 3) the user has the correct Permission for the deployment of each dependency
 */
@Component
class PermissionChecker {

    /**
     * Runs in three phases: the main deployment, then READ on all dependency applications, then
     * each dependency's deployment permission. The first failure stops everything. For
     * dependencies [[A, B], [C]], A, B and C are checked in that order in each phase.
     */
    public void checkPermission(final Deployment deployment, final List<List<Deployment>> dependencies) {
        checkPermission(deployment);
        checkApplicationPermissions(dependencies, HasPermission.hasPermission());

        dependencies.forEach(depl -> depl.forEach(d -> {
            try {
                checkPermission(d);
            } catch (InvalidDeploymentException e) {
                // A dependency failure is rethrown with the main application's name appended, so
                // the user sees which deployment pulled in the dependency.
                final StringBuilder errorMsgBuilder = new StringBuilder(e.getMessage());
                errorMsgBuilder.append(
                        format("The error occurred while deploying dependencies for application \"%s\"", deployment.getDeployedApplication().getName()));
                throw new InvalidDeploymentException(errorMsgBuilder.toString());
            }
        }));
    }

    private void checkApplicationPermissions(final List<List<Deployment>> allDeployments, final HasPermission permissionCheck) {
        allDeployments.stream().forEach(deployments ->
                deployments.stream().forEach(deployment -> {
                    DeployedApplication deployedApplication = checkAndCast(deployment.getDeployedApplication(), DeployedApplication.class);

                    // READ is checked on the application CI reached through the deployed version,
                    // not on the deployed application itself.
                    String applicationId = deployedApplication.getVersion().getApplication().getId();

                    // A missing READ permission is reported as the application not being found.
                    if (!permissionCheck.check(PlatformPermissions.READ, applicationId)) {
                        throw new InvalidDeploymentException(format("Unable to satisfy application dependencies. Application \"%s\" not found.",
                                deployedApplication.getName()));
                    }
                }));
    }

    void checkPermission(final Deployment deployment) {
        Permission deploymentPermission;
        // Any deployment type other than these three is rejected before any permission is looked
        // up.
        switch (deployment.getDeploymentType()) {
            case INITIAL:
                deploymentPermission = DeployitPermissions.DEPLOY_INITIAL();
                break;
            case UPDATE:
                deploymentPermission = DeployitPermissions.DEPLOY_UPGRADE();
                break;
            case UNDEPLOYMENT:
                deploymentPermission = DeployitPermissions.UNDEPLOY();
                break;
            default:
                throw new InvalidDeploymentException(format("Unable to determine deployment type \"%s\"", deployment.getDeploymentType()));
        }

        DeployedApplication deployedApplication = (DeployedApplication) deployment.getDeployedApplication();
        // The generic message from the environment check is replaced by one naming the
        // application, the permission and the environment.
        try {
            checkPermission(deploymentPermission, deployedApplication.getEnvironment());
        } catch (InvalidDeploymentException e) {
            final StringBuilder errorMsgBuilder = new StringBuilder("You do not have the required permissions.");
            errorMsgBuilder.append(format(" Application \"%s\" requires \"%s\" permission on environment \"%s\".", deployedApplication.getName(), deploymentPermission.getPermissionName(), deployedApplication.getEnvironment().getName()));
            throw new InvalidDeploymentException(errorMsgBuilder.toString());
        }
    }

    void checkPermission(final Permission permission, final Environment environment) {
        String environmentID = environment.getId();
        // Permission is decided by the permission's own handler against the environment id alone.
        if (!permission.getPermissionHandler().hasPermission(environmentID)) {
            final String errorMsgBuilder = "You do not have the required permissions." +
                    format("\"%s\" permission is required on environment \"%s\".", permission.getPermissionName(), environment.getName());
            throw new InvalidDeploymentException(errorMsgBuilder);
        }
    }

    /**
     * Lets checkApplicationPermissions take the permission test as a parameter. hasPermission()
     * supplies the standard handler-based test used by checkPermission.
     */
    @FunctionalInterface
    interface HasPermission {
        boolean check(final Permission permission, final String ciId);

        static HasPermission hasPermission() {
            return (permission, ciId) -> permission.getPermissionHandler().hasPermission(ciId);
        }
    }

    private <T extends ConfigurationItem> T checkAndCast(ConfigurationItem ci, Class<T> clazz) {
        // isAssignableFrom on the runtime class accepts subclasses of clazz too. A null ci throws
        // NullPointerException from getClass before Checks is reached.
        Checks.checkArgument(clazz.isAssignableFrom(ci.getClass()), "%s is not a %s", ci, clazz.getSimpleName());
        return clazz.cast(ci);
    }
}
