/*
 * A deployed yak file that carries an optional yakAge property in the Yak category. Only creation
 * is planned: it logs and then adds one step that deploys the file to the server.
 */
package com.torrotro.deployit.plugin.test.yak.ci;

import com.torrotro.deployit.plugin.api.deployment.planning.Create;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployedArtifact;
import com.torrotro.deployit.plugin.test.yak.step.DeployYakFileToServerStep;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeployedYakFileWithAge extends BaseDeployedArtifact<YakFileWithAge, YakServer> {

    /**
     * This property is optional, so a deployed without an age still passes the required check.
     */
    @Property(required = false, category="Yak", description="How old is yak")
    private String yakAge;
    
    private static final Logger logger = LoggerFactory.getLogger(DeployedYakFileWithAge.class);

    private static final long serialVersionUID = 1L;

    @Create
    public void deploy(DeploymentPlanningContext result) {
        logger.info("Adding deploy step");
        result.addStep(new DeployYakFileToServerStep());
    }

}
