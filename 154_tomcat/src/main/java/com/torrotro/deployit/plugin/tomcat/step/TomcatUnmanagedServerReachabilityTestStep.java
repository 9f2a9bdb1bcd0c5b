/*
 * Checks that an unmanaged Tomcat server answers at its base URL, using
 * TomcatManagerAppUtils.checkTomcatReachable; no manager application is consulted.
 */
package com.torrotro.deployit.plugin.tomcat.step;

import com.torrotro.deployit.Step;
import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.tomcat.TomcatManagerAppUtils;
import com.torrotro.deployit.plugin.tomcat.ci.TomcatUnmanagedServer;

/**
 * Checks the reachability of the Tomcat server (by connecting to the URL returned by {@link com.torrotro.deployit.plugin.tomcat.ci.TomcatServer#getBaseUrl()}).
 */
public class TomcatUnmanagedServerReachabilityTestStep implements Step {
    protected final TomcatUnmanagedServer server;

    public TomcatUnmanagedServerReachabilityTestStep(TomcatUnmanagedServer server) {
        this.server = server;
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        // The utility is built with null in place of a managed server; the server's base URL is
        // passed to the check directly.
        TomcatManagerAppUtils managerAppUtils = new TomcatManagerAppUtils(null);

        // The step succeeds exactly when this check returns true.
        return managerAppUtils.checkTomcatReachable(server.getBaseUrl());
    }

    @Override
    public String getDescription() {
        return "Checking reachability of Tomcat base URL " + server.getBaseUrl();
    }
}
