/*
 * Finds an unmanaged server's name by comparing its SOAP port with the port of each server listed
 * in the cell, and on the first match sets that name on the server object.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasUnmanagedServer;

import java.util.Collection;
import java.util.Map;

public class RetrieveWasUnmanagedServerNameBySoapPortStep extends WasStepBase {

  private Collection<String> serverNames;
  private WasUnmanagedServer server;

  public RetrieveWasUnmanagedServerNameBySoapPortStep(WasUnmanagedServer server) {
    super(server.getCell());
    this.server = server;
    setDescription("Retrieve name of server, corresponding with port " + server.getPort());
  }

  public boolean execute(StepExecutionContext ctx) {
    // Expects an earlier step to have stored the server names under the "WasServer" attribute.
    serverNames = (Collection<String>) ctx.getAttribute("WasServer");

    for (String serverName : serverNames) {
      ctx.logOutput("Retrieving server name for server " + serverName);
      Map<String, String> soapConnectorProperties = cell.getObjectInfoWithSubLevelByTypeAndName(ctx, "/Server:" + serverName, "SOAPConnector", "SOAP_CONNECTOR_ADDRESS");
      // Servers with no SOAP connector address or no port entry are skipped rather than failing
      // the step.
      if (soapConnectorProperties == null || soapConnectorProperties.get("port") == null) {
        continue;
      }
      // A port value that is not numeric makes parseInt throw.
      if (server.getPort() == Integer.parseInt(soapConnectorProperties.get("port"))) {
        server.setName(serverName);
        return true;
      }
    }
    ctx.logError("Unable to find server name in Cell configuration for the UnmanagedWebSphereServer listening on SOAP port " + server.getPort());
    return false;
  }

}
