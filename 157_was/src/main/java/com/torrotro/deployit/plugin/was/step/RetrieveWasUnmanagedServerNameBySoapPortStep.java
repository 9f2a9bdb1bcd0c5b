/*
 * Resolves the configuration name of an unmanaged server by matching its SOAP port. It scans
 * candidate server names that must already be stored in the step context under "WasServer". For
 * each candidate it reads the SOAP_CONNECTOR_ADDRESS SOAPConnector entry. The first candidate
 * whose port equals the server's port supplies the name, and the step succeeds. If no candidate
 * matches, it logs an error and fails.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasUnmanagedServer;

import java.util.Collection;
import java.util.Map;

public class RetrieveWasUnmanagedServerNameBySoapPortStep extends WasStepBase {
    private Collection<String> serverNames;
    private WasUnmanagedServer server;

    public RetrieveWasUnmanagedServerNameBySoapPortStep(final WasUnmanagedServer server) {
        super(server.getCell());
        this.server = server;
        setDescription("Retrieve name of server, corresponding with port " + server.getPort());
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean execute(StepExecutionContext ctx) {
        // Precondition: the context attribute must hold a Collection of String names by the time
        // this step runs. The cast is unchecked, so another element type only fails later, when an
        // element is used as a String.
        serverNames = (Collection<String>) ctx.getAttribute("WasServer");
        for (String serverName : serverNames) {
            ctx.logOutput("Retrieving server name for server " + serverName);
            Map<String, String> soapConnectorProperties = cell.getObjectInfoWithSubLevelByTypeAndName(ctx, "/Server:" + serverName, "SOAPConnector", "SOAP_CONNECTOR_ADDRESS");
            // Candidates without a connector map or port entry are skipped rather than failing the
            // step, so one incomplete server does not stop the search.
            if (soapConnectorProperties == null || soapConnectorProperties.get("port") == null) {
                continue;
            }
            // Ports are compared numerically. With candidates A on 8879 and B on 8880 and the
            // server on 8880, A is skipped and B's name is assigned. A non-numeric port throws
            // NumberFormatException.
            if (server.getPort() == Integer.parseInt(soapConnectorProperties.get("port"))) {
                server.setName(serverName);
                return true;
            }
        }
        // Reached for an empty collection, or when every candidate was skipped or mismatched.
        ctx.logError("Unable to find server name in Cell configuration for the UnmanagedWebSphereServer listening on SOAP port " + server.getPort());
        return false;
    }

}
