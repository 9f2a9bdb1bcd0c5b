/*
 * Builds a deployed application through its type descriptor and links it to a version and an
 * environment. IdGenerator assigns its id only after both links are set.
 */
package com.torrotro.deployit.test.deployment;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.server.api.util.IdGenerator;

public class DeltaSpecifications {

    public static DeployedApplication createDeployedApplication(Version version, Environment environment) {
        DeployedApplication deployedApplicationId = (DeployedApplication) Type.valueOf(DeployedApplication.class)
                .getDescriptor()
                .newInstance();
        deployedApplicationId.setVersion(version);
        deployedApplicationId.setEnvironment(environment);

        IdGenerator.generateId(deployedApplicationId);
        return deployedApplicationId;
    }
}
