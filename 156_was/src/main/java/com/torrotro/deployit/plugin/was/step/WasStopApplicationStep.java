/*
 * A stop-application step for an EAR, a WAR or an EJB JAR on a WebSphere target; each constructor
 * passes its artifact to ControlApplicationStep with the same fixed command name and description.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.ci.artifact.Ear;
import com.torrotro.deployit.ci.artifact.EjbJar;
import com.torrotro.deployit.ci.artifact.War;
import com.torrotro.deployit.plugin.was.ci.WasTarget;

public class WasStopApplicationStep extends ControlApplicationStep {

	/**
	 * Both constants are shared by the three constructors, so the artifact type does not change
	 * the command or the description.
	 */
	private static final String STOP_APPLICATION_COMMAND = "stopApplication";
    private static final String STOP_APPLICATION_DESCRIPTION = "Stop application";

	public WasStopApplicationStep(WasTarget target, Ear ear) {
		super(target, ear, STOP_APPLICATION_COMMAND, STOP_APPLICATION_DESCRIPTION);
	}

    public WasStopApplicationStep(WasTarget target, War war) {
        super(target, war, STOP_APPLICATION_COMMAND, STOP_APPLICATION_DESCRIPTION);
    }

    public WasStopApplicationStep(WasTarget target, EjbJar ejbJar) {
        super(target, ejbJar, STOP_APPLICATION_COMMAND, STOP_APPLICATION_DESCRIPTION);
    }
}
