/*
 * Starts a deployed application on a WebLogic target by running the start-application script in
 * the target's domain.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.ci.artifact.NamedDeployableArtifact;
import com.torrotro.deployit.plugin.wls.ci.WlsTarget;

public class StartApplicationStep extends SimpleWlstExecutingStep {

    private static final String START_APPLICATION_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/wls/step/start-application.py";

    /**
     * Passes only the artifact name, so the script gets a single argument.
     */
    public StartApplicationStep(WlsTarget target, NamedDeployableArtifact artifact) {
        super("Start application " + artifact + " on " + target,
                target.getDomain(), START_APPLICATION_SCRIPT_RESOURCE_PATH, asArguments(artifact.getName()));
    }
    
    /**
     * Adds the version as a second script argument and shows it in parentheses in the description.
     */
    public StartApplicationStep(WlsTarget target, NamedDeployableArtifact artifact, String appVersion) {
        super("Start application " + artifact + " version (" + appVersion + ") on " + target,
                target.getDomain(), START_APPLICATION_SCRIPT_RESOURCE_PATH, asArguments(artifact.getName(), appVersion));
    }
}
