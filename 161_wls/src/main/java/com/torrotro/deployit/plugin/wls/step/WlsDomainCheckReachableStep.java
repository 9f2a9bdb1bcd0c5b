/*
 * Checks whether a WebLogic domain answers HTTP on its active host and port. It logs its
 * description first, then makes a single request and reports success or failure without retrying.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.Step;
import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.wls.ci.WlsDomain;

import java.net.HttpURLConnection;
import java.net.URL;

public class WlsDomainCheckReachableStep implements Step {

    protected final WlsDomain domain;

    public WlsDomainCheckReachableStep(WlsDomain domain) {
        this.domain = domain;
    }

    public boolean execute(StepExecutionContext ctx) {

        try {
            ctx.logOutput(getDescription());
            URL wlsDomainHomePageUrl = new URL("http://" + domain.getActiveHost().getAddress() + ":" + domain.getPort());
            HttpURLConnection connection = (HttpURLConnection) wlsDomainHomePageUrl.openConnection();
            // Reading the response message forces the request to be sent. Any HTTP answer,
            // including an error status, counts as reachable; only exceptions such as a refused
            // connection or a malformed URL lead to false.
            connection.getResponseMessage();
            return true;

        } catch (Exception exc) {
            ctx.logError("Cannot connect to WLS server", exc);
            return false;
        }

    }

    /**
     * Info Logging description.
     */
    public String getDescription() {
        return "Checking reachability of Wls domain " + domain + " on host " + domain.getActiveHost() + " on port " + domain.getPort() + " using URL http://" + domain.getActiveHost().getAddress() + ":" + domain.getPort();
    }
}
