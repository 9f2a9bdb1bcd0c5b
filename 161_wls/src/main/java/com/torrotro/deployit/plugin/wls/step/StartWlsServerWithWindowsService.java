/*
 * Supplies the start-specific parts to the Windows-service handler base class: the command
 * template, the command prefix and the step description.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.Step;
import com.torrotro.deployit.plugin.wls.ci.WlsServer;

import org.apache.commons.lang.StringUtils;

/**
 * Starts a weblogic server that has been installed as a windows service.
 */
public class StartWlsServerWithWindowsService extends WlsWindowsServiceHandler implements Step {

    private static final String START_WEBLOGIC_SERVER_SCRIPT_NAME = "com/torrotro/deployit/plugin/wls/step/start_wls_server_using_services.template";

    public StartWlsServerWithWindowsService(WlsServer server) {
        super(server);
    }

    /**
     * A start command configured on the server overrides the bundled template. A null, empty or
     * whitespace-only command counts as blank and falls back to loading the template resource.
     */
    @Override
    public String getTemplate() {
        String command = server.getStartCommand();

        if (!StringUtils.isBlank(command))
            return command;

        return getTemplate(START_WEBLOGIC_SERVER_SCRIPT_NAME);
    }

    @Override
    public String getCmdPrefix() {
        // Fixed prefix handed to the base class. It differs from the stop step's prefix.
        return "netStart";
    }


    public String getDescription() {
        return "Start Weblogic server " + serverName + " using Windows Services on host " + server.getHost();

    }

}
