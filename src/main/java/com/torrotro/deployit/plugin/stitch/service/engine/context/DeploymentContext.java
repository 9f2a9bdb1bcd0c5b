package com.torrotro.deployit.plugin.stitch.service.engine.context;

import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.xlplatform.documentation.PublicApiRef;

/**
 * DeploymentContext that provides relevant information about the current deployed and the different deployed versions that exist.
 */
@PublicApiRef
public interface DeploymentContext {
    /**
     * @return The current deployed that is being deployed.
     */
    Deployed<?, ?> getDeployed();

    /**
     * @return The previous deployed, if this is an upgrade.
     */
    Deployed<?, ?> getPreviousDeployed();

    /**
     * @return The new deployed.
     */
    Deployed<?, ?> getCurrentDeployed();

    /**
     * @return The deployment's deployed application mapped to the current one.
     */
    DeployedApplication getDeployedApplication();

    /**
     * @return The previous deployed application, if this is an upgrade.
     */
    DeployedApplication getPreviousDeployedApplication();

    /**
     * @return The new deployed application.
     */
    DeployedApplication getCurrentDeployedApplication();
}
