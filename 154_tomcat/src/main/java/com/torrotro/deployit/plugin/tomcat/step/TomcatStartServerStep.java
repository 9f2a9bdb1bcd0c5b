/*
 * Starts an unmanaged Tomcat server by running its configured start command on the admin host, and
 * succeeds only when that command exits with status 0.
 */
package com.torrotro.deployit.plugin.tomcat.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.StepExecutionContextCallbackHandler;
import com.torrotro.deployit.hostsession.HostSession;
import com.torrotro.deployit.plugin.tomcat.ci.TomcatUnmanagedServer;

import org.apache.commons.lang.StringUtils;

/**
 * Step to start a Tomcat server using its start command.
 */
public class TomcatStartServerStep extends TomcatStepBase {

    public TomcatStartServerStep(TomcatUnmanagedServer server) {
        super(server);
        setDescription("Starting Tomcat server " + server);
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        HostSession s = server.connectToAdminHost();

        try {
            // StringUtils.split breaks the command on whitespace, so no single argument can
            // contain a space.
            String[] restartCommandLine = StringUtils.split(((TomcatUnmanagedServer)server).getStartCommand());
            int res = s.execute(new StepExecutionContextCallbackHandler(ctx), restartCommandLine);
            return res == 0;
        } finally {
            // The session is closed whether the command succeeds, fails or throws.
            s.close();
        }
    }
}
