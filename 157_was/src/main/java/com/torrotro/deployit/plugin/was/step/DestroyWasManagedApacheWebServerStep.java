/*
 * Removes an Apache web server definition from WebSphere and then deletes its WAS plugin
 * configuration fragment on the web server's host. execute first runs a wsadmin Jython script,
 * passing the web server, its node and its cell in a context map. Only when that script returns 0
 * does it open a host session and delete the fragment file. The step's result reflects the script
 * alone.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.hostsession.HostFile;
import com.torrotro.deployit.hostsession.HostSession;
import com.torrotro.deployit.plugin.was.ci.WasManagedApacheHttpdServer;
import com.torrotro.deployit.plugin.was.ci.WasUnManagedApacheHttpdServer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DestroyWasManagedApacheWebServerStep extends WasStepBase {
    private static final String DESTROY_WAS_MANAGED_APACHE_WEB_SERVER_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/destroy-was-managed-apache-web-server.py";

    private WasManagedApacheHttpdServer webserver;

    public DestroyWasManagedApacheWebServerStep(WasManagedApacheHttpdServer webserver) {
        super(webserver.getNode().getCell());
        this.webserver = webserver;
        String manegedOrUmanagedDescription;
        // Unmanaged servers are a subtype of the managed type here, so this check decides which
        // word the description uses.
        if (webserver instanceof WasUnManagedApacheHttpdServer) {
            manegedOrUmanagedDescription = "unmanaged";
        } else {
            manegedOrUmanagedDescription = "managed";
        }
        setDescription("Destroy WAS " + manegedOrUmanagedDescription + " Apache web server " + webserver + " on node " + webserver.getNode() + " in cell " + webserver.getNode().getCell());
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        int res = destroyApacheHttpdServerConfigurationInWas(ctx);
        // The fragment is deleted only after WebSphere has dropped the server definition. If the
        // script fails, the file is left in place and the step returns false.
        if (res == 0) {
            destroyApacheConfFragmentForWasPlugin(ctx);
        }
        return (res == 0);
    }

    private int destroyApacheHttpdServerConfigurationInWas(StepExecutionContext ctx) {
        Map<String, Serializable> context = new HashMap<>();
        ((Map) context).put("webserver", webserver);
        context.put("node", webserver.getNode());
        context.put("cell", webserver.getNode().getCell());

        return executeWsadminJythonScriptResource(ctx, context, DESTROY_WAS_MANAGED_APACHE_WEB_SERVER_SCRIPT_RESOURCE_PATH);
    }

    private void destroyApacheConfFragmentForWasPlugin(StepExecutionContext ctx) {
        HostSession rhs = webserver.getHost().getHostSession();
        // The session is closed in finally, so it is released even if looking up or deleting the
        // file throws.
        try {
            HostFile fragmentFile = rhs.getFile(webserver.getApacheHttpdServerConfigFragmentPath());
            ctx.logOutput("Deleting Apache configuration fragment " + fragmentFile.getPath() + " for WAS plugin");
            fragmentFile.delete();
        } finally {
            rhs.close();
        }
    }
}
