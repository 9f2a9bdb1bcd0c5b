/*
 * Undeploys one EAR, WAR or EJB JAR from the cell by running the undeploy-application script with
 * the artifact's name as its only argument. The step reports success only when the script's exit
 * code is 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.ci.artifact.Ear;
import com.torrotro.deployit.ci.artifact.EjbJar;
import com.torrotro.deployit.ci.artifact.NamedDeployableArtifact;
import com.torrotro.deployit.ci.artifact.War;
import com.torrotro.deployit.plugin.was.ci.WasCell;

public class WasUndeployApplicationStep extends WasStepBase {

    protected final static String UNDEPLOY_APPLICATION_SCRIPT_RESOURCE_PATH = STEP_RESOURCES_PATH + "undeploy-application.py";
    
    /**
     * Set once by whichever constructor is used and never null-checked, so a null artifact fails
     * only in execute.
     */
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
    
    private void init() {
        // The description uses the artifact's toString(), not its name.
        setDescription("Undeploy application " + application);
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        // Uses the overload that opens and closes its own admin session around the script run.
        int res = executeWsadminJythonScriptResource(
                ctx,
                UNDEPLOY_APPLICATION_SCRIPT_RESOURCE_PATH,
                application.getName());
        return res == 0;
    }
    
    public NamedDeployableArtifact getApplication() {
        return application;
    }

}
