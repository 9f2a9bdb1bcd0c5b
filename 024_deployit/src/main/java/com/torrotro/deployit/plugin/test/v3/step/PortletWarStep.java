/*
 * A deployment step for one portal WAR module. Its description names the module, and running it
 * only logs the module id and reports success.
 */
package com.torrotro.deployit.plugin.test.v3.step;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.test.v3.PortalWarModule;

public class PortletWarStep implements Step {
    private PortalWarModule warModule;

    public PortletWarStep(PortalWarModule warModule) {
        this.warModule = warModule;
    }
    @Override
    public String getDescription() {
        return "Deploy " + warModule.getName();
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        // This logs the module id, while the description uses the module name.
        ctx.logOutput("Deploying " + warModule.getId());
        return StepExitCode.SUCCESS;
    }

    @Override
    public int getOrder() {
        return 0;
    }
}
