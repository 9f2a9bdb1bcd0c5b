/*
 * Undeploys one EAR, WAR or EJB JAR from a WebSphere cell by running the bundled
 * undeploy-application.py through wsadmin with the application's name as its only argument. Each
 * constructor stores the artifact and then calls init to build the description.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.ci.artifact.Ear;
import com.torrotro.deployit.ci.artifact.EjbJar;
import com.torrotro.deployit.ci.artifact.NamedDeployableArtifact;
import com.torrotro.deployit.ci.artifact.War;
import com.torrotro.deployit.plugin.was.ci.WasCell;

public class WasUndeployApplicationStep extends WasStepBase {

	protected static final String UNDEPLOY_APPLICATION_SCRIPT_RESOURCE_PATH = STEP_RESOURCES_PATH + "undeploy-application.py";

	private NamedDeployableArtifact application;

	public WasUndeployApplicationStep(WasCell cell, Ear ear) {
        super(cell);
        this.application = ear;
        init();
    }

    public WasUndeployApplicationStep(WasCell cell, War war) {
        super(cell);
        this.application = war;
        init();
    }

    public WasUndeployApplicationStep(WasCell cell, EjbJar ejbJar) {
        super(cell);
        this.application = ejbJar;
        init();
    }

    /**
     * Must run after application is assigned; otherwise the description would read "Undeploy
     * application null".
     */
    private void init() {
        setDescription("Undeploy application " + this.application);
    }

    public boolean execute(StepExecutionContext ctx) {
		// This overload opens and closes its own admin host session, and any nonzero exit code
		// counts as failure.
		int res = executeWsadminJythonScriptResource(ctx, UNDEPLOY_APPLICATION_SCRIPT_RESOURCE_PATH, this.application.getName());
		return res == 0;
	}

	public NamedDeployableArtifact getApplication() {
		return application;
	}
}
