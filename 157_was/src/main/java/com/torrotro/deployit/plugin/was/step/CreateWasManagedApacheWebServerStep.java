/*
 * Sets up an Apache web server in WAS in two parts. First it writes the WAS plugin configuration
 * fragment to the web server's host over a host session. Then it runs a wsadmin Jython script that
 * receives the web server, its node and its cell through a context map. The fragment is always
 * written before the script runs, and only the script's exit code decides whether the step passes.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.hostsession.HostFile;
import com.torrotro.deployit.hostsession.HostFileUtils;
import com.torrotro.deployit.hostsession.HostSession;
import com.torrotro.deployit.plugin.was.ci.WasManagedApacheHttpdServer;
import com.torrotro.deployit.plugin.was.ci.WasUnManagedApacheHttpdServer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CreateWasManagedApacheWebServerStep extends WasStepBase {
    private static final String CREATE_WAS_MANAGED_APACHE_WEB_SERVER_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/create-was-managed-apache-web-server.py";
    private WasManagedApacheHttpdServer webserver;

    public CreateWasManagedApacheWebServerStep(WasManagedApacheHttpdServer webserver) {
        // The cell is reached through the web server's node, so the web server must have a node
        // when the step is built.
        super(webserver.getNode().getCell());
        this.webserver = webserver;
        String manegedOrUmanagedDescription;
        // An instance of WasUnManagedApacheHttpdServer is labelled unmanaged, and anything else is
        // labelled managed; only the description changes.
        if (webserver instanceof WasUnManagedApacheHttpdServer)
            manegedOrUmanagedDescription = "unmanaged";
        else
            manegedOrUmanagedDescription = "managed";
        setDescription("Create WAS " + manegedOrUmanagedDescription + " Apache web server " + webserver + " on node " + webserver.getNode() + " in cell " + webserver.getNode().getCell());
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        // If writing the fragment throws, the exception escapes before the wsadmin script runs, so
        // WAS is left untouched.
        createApacheHttpdServerConfigFragmentForWasPlugin(ctx);
        int res = createApacheHttpdServerConfigurationInWas(ctx);
        return res == 0;
    }


    private void createApacheHttpdServerConfigFragmentForWasPlugin(StepExecutionContext ctx) {
        // The session is opened per call and closed in the finally block, even when getting or
        // writing the file fails.
        HostSession rhs = webserver.getHost().getHostSession();
        try {
            HostFile fragmentFile = rhs.getFile(webserver.getApacheHttpdServerConfigFragmentPath());
            String fragmentContent = webserver.getApacheHttpdServerConfigFragmentContent();
            ctx.logOutput("Creating Apache configuration fragment " + fragmentFile.getPath() + " for WAS plugin");
            HostFileUtils.putStringToHostFile(fragmentContent, fragmentFile);
        } finally {
            rhs.close();
        }
    }

    private int createApacheHttpdServerConfigurationInWas(StepExecutionContext ctx) {
        // The script gets no positional arguments, so everything it needs must be in this map.
        Map<String, Serializable> context = new HashMap<String, Serializable>();
        // the web server is not typed as Serializable, so it is put through the raw map
        ((Map) context).put("webserver", webserver);
        // The node and cell are put under their own keys, although the script could also reach
        // them through the web server.
        context.put("node", webserver.getNode());
        context.put("cell", webserver.getNode().getCell());
        return executeWsadminJythonScriptResource(ctx, context, CREATE_WAS_MANAGED_APACHE_WEB_SERVER_SCRIPT_RESOURCE_PATH);
    }


}
