/*
 * Stops an unmanaged Tomcat server by running its configured stop command on the admin host; the
 * exit status alone decides whether the step succeeded.
 */
package com.torrotro.deployit.plugin.tomcat.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.StepExecutionContextCallbackHandler;
import com.torrotro.deployit.hostsession.HostSession;
import com.torrotro.deployit.plugin.tomcat.ci.TomcatUnmanagedServer;

import org.apache.commons.lang.StringUtils;

/**
 * Step to stop a Tomcat server using its stop command.
 */
public class TomcatStopServerStep extends TomcatStepBase {

    public TomcatStopServerStep(TomcatUnmanagedServer server) {
        super(server);
        setDescription("Stop Tomcat server " + server);
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        HostSession s = server.connectToAdminHost();

        try {
            // The stop command is split on whitespace, so an argument with embedded spaces becomes
            // several arguments.
            String[] restartCommandLine = StringUtils.split(((TomcatUnmanagedServer)server).getStopCommand());
            int res = s.execute(new StepExecutionContextCallbackHandler(ctx), restartCommandLine);
            // Any non-zero exit status makes the step report failure.
            return res == 0;
        } finally {
            s.close();
        }
    }
}
