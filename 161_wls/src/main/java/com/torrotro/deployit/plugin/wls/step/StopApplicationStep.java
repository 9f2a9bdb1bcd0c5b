/*
 * Stops a deployed application on a server or cluster by running the bundled stop-application WLST
 * script in the target's domain. The application name is passed as the script argument, optionally
 * carrying a version.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.ci.artifact.NamedDeployableArtifact;
import com.torrotro.deployit.plugin.wls.ci.WlsTarget;

import org.apache.commons.lang.StringUtils;

public class StopApplicationStep extends SimpleWlstExecutingStep {

    private static final String STOP_APPLICATION_SCRIPT_RESOURCES_PATH = "com/torrotro/deployit/plugin/wls/step/stop-application.py";

    public StopApplicationStep(WlsTarget wlsTarget, NamedDeployableArtifact artifact) {
        super("Stop application " + artifact + " on " + wlsTarget, wlsTarget.getDomain(), STOP_APPLICATION_SCRIPT_RESOURCES_PATH, asArguments(artifact.getName()));
    }

    public StopApplicationStep(WlsTarget wlsTarget, NamedDeployableArtifact artifact, String appVersion) {
        super("Stop application " + artifact + " version (" + appVersion + ") on " + wlsTarget, wlsTarget.getDomain(), STOP_APPLICATION_SCRIPT_RESOURCES_PATH, asArguments(makeArtifactName(artifact, appVersion)));
    }

    /**
     * Appends the version after a '#' only when it is not blank. For example, name "shop" with
     * version "1.2" gives "shop#1.2", while a null or blank version leaves plain "shop".
     */
    private static String makeArtifactName(NamedDeployableArtifact artifact, String appVersion) {
        return artifact.getName() + (StringUtils.isBlank(appVersion) ? "" : "#" + appVersion);
    }
}
