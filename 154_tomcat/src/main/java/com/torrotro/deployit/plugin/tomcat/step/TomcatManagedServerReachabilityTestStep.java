/*
 * Checks that a managed Tomcat server is reachable by asking TomcatManagerAppUtils whether the
 * application named "manager" is deployed on it; that answer is the step's result.
 */
package com.torrotro.deployit.plugin.tomcat.step;

import com.torrotro.deployit.Step;
import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.tomcat.TomcatManagerAppUtils;
import com.torrotro.deployit.plugin.tomcat.ci.TomcatManagedServer;

/**
 * Checks the reachability of the Tomcat server by checking that its manager application is deployed.
 */
public class TomcatManagedServerReachabilityTestStep implements Step {
    protected final TomcatManagedServer server;

    public TomcatManagedServerReachabilityTestStep(TomcatManagedServer server) {
        this.server = server;
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        TomcatManagerAppUtils managerAppUtils = new TomcatManagerAppUtils(server);

        // A false result fails the step; the description names the manager URL being checked.
        return managerAppUtils.checkApplicationIsDeployed("manager");
    }

    @Override
    public String getDescription() {
        return "Checking reachability of Tomcat manager application at " + server.getManagerAppUrl();
    }
}
