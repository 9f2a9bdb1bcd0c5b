/*
 * Checks whether a single WebLogic server answers HTTP on its host address and port. Any HTTP
 * response counts as success, and a failure is logged at info level to the class logger rather
 * than to the step context.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.Step;
import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.wls.ci.WlsServer;

import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WlsServerCheckReachableStep implements Step {

    protected final WlsServer server;

    public WlsServerCheckReachableStep(WlsServer server) {
        this.server = server;
    }


    public boolean execute(StepExecutionContext ctx) {

        try {
            URL wlsServerHomePageUrl = new URL(getServerUrl());
            HttpURLConnection connection = (HttpURLConnection) wlsServerHomePageUrl.openConnection();
            // Reading the response message sends the request. An error status still returns a
            // message, so only exceptions make the check fail.
            connection.getResponseMessage();

            return true;

        } catch (Exception e) {
            // Only the URL is logged; the caught exception itself is dropped, and nothing is
            // written to the execution context.
            logger.info("Cannot reach WlsServer at " + getServerUrl());
            return false;
        }

    }

    /**
     * Info logging description
     */
    public String getDescription() {
        return "Checking reachability of Wls server" + server + " on host " + server.getHost() + " by accessing URL " + getServerUrl();
    }

    private String getServerUrl() {
        return "http://" + server.getHost().getAddress() + ":" + server.getPort();
    }

    private static final Logger logger = LoggerFactory.getLogger(WlsServerCheckReachableStep.class);

}
