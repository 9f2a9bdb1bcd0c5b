/*
 * Supplies the stop-specific parts to the Windows-service handler base class: the command
 * template, the command prefix and the step description.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.Step;
import com.torrotro.deployit.plugin.wls.ci.WlsServer;

import org.apache.commons.lang.StringUtils;

/**
 * Stops a weblogic server that has been installed as a windows service.
 */
public class StopWlsServerWithWindowsService extends WlsWindowsServiceHandler implements Step {

    private static final String STOP_WEBLOGIC_SERVER_SCRIPT_NAME = "com/torrotro/deployit/plugin/wls/step/stop_wls_server_using_services.template";

    public StopWlsServerWithWindowsService(WlsServer server) {
        super(server);
    }

    /**
     * A stop command configured on the server overrides the bundled template. A null, empty or
     * whitespace-only command counts as blank and falls back to loading the template resource.
     */
    @Override
    public String getTemplate() {
        String command = server.getStopCommand();

        if (!StringUtils.isBlank(command))
            return command;

        return getTemplate(STOP_WEBLOGIC_SERVER_SCRIPT_NAME);
    }

    @Override
    public String getCmdPrefix() {
        // Fixed prefix handed to the base class. It differs from the start step's prefix.
        return "netStop";
    }

    public String getDescription() {
        return "Stop Weblogic server " + serverName + " using Windows Services on host " + server.getHost();
    }
}
