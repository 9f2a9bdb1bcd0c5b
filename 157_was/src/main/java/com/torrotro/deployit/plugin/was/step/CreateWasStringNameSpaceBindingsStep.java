/*
 * Creates JNDI string name space bindings at cell, node, cluster or server scope through a wsadmin
 * Jython script. The constructor classifies the scope target once into a scope label. execute
 * turns that label into a fixed run of location arguments, followed by the key and the value of
 * each pair in the order given. The step succeeds only when the script returns 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.ci.mapping.KeyValuePair;
import com.torrotro.deployit.plugin.was.ci.WasCell;
import com.torrotro.deployit.plugin.was.ci.WasCluster;
import com.torrotro.deployit.plugin.was.ci.WasNode;
import com.torrotro.deployit.plugin.was.ci.WasScope;
import com.torrotro.deployit.plugin.was.ci.WasServer;
import com.torrotro.deployit.plugin.was.ci.WasUnmanagedServer;

import java.util.ArrayList;
import java.util.List;

public class CreateWasStringNameSpaceBindingsStep extends WasStepBase {

    private static final String SERVER = "Server";
    private static final String CLUSTER = "Cluster";
    private static final String NODE = "Node";
    private static final String CELL = "Cell";

    protected static final String CREATE_STRING_NAMESPACE_BINDING_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/create-string-namespace-bindings.py";

    private KeyValuePair[] keyValuePairs;

    private WasScope scopeTarget;
    private String scope;

    public CreateWasStringNameSpaceBindingsStep(WasScope scopeTarget, KeyValuePair... pairs) {
        // Delegates with the label "unknown", which appears only in the step description.
        this(scopeTarget, "unknown", pairs);
    }

    public CreateWasStringNameSpaceBindingsStep(WasScope scopeTarget, String resourceLabelName, KeyValuePair... pairs) {
        super(scopeTarget.getCell());
        this.scopeTarget = scopeTarget;
        this.keyValuePairs = pairs;
        // The scope label is computed once here, and execute branches on this stored label rather
        // than re-inspecting the target.
        this.scope = getScopeDescription(scopeTarget);
        setDescription("Create JNDI string name space bindings (#" + ((keyValuePairs != null) ? keyValuePairs.length : "empty") + ") in " + scopeTarget + " from " + resourceLabelName +  " (at scope: " + scope + ")");
    }

    private String getScopeDescription(WasScope scopeTarget) {
        String scope = null;
        // Checks run in order and the first match wins. An unmanaged server is kept out of the
        // node and cell branches and is labelled as a server. A target that matches none of the
        // four branches gets a null label.
        if(scopeTarget instanceof WasNode && !(scopeTarget instanceof WasUnmanagedServer)) {
            scope = NODE;
        } else if(scopeTarget instanceof WasCluster) {
            scope = CLUSTER;
        } else if(scopeTarget instanceof WasServer || scopeTarget instanceof WasUnmanagedServer) {
            scope = SERVER;
        }else if(scopeTarget instanceof WasCell && !(scopeTarget instanceof  WasUnmanagedServer)){
            scope = CELL;
        }
        return scope;
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        List<String> args = new ArrayList<String>();
        args.add(scope);
        // Location arguments depend on the scope. A cell gives the cell name. A node gives the
        // cell and node names. A cluster gives only its own name. A server gives the cell, node
        // and server names. For example, server scope with pairs (a,1) and (b,2) yields [Server,
        // cell, node, server, a, 1, b, 2].
        if(scope.equals(CELL)) {
            args.add(cell.getCellName());
        } else if(scope.equals(NODE)) {
            WasNode wasNode = (WasNode) scopeTarget;
            args.add(cell.getCellName());
            args.add(wasNode.getNodeName());
        } else if(scope.equals(CLUSTER)) {
            WasCluster cluster = (WasCluster) scopeTarget;
            args.add(cluster.getName());
        } else if(scope.equals(SERVER)) {
            WasServer server =  (WasServer) scopeTarget;
            args.add(cell.getCellName());
            args.add(server.getNodeName());
            args.add(server.getName());
        }

        // Each pair adds its key and its value as two consecutive arguments, so the script
        // receives them flat and in pair order.
        for (KeyValuePair each : keyValuePairs) {
            args.add(each.getKey());
            args.add(each.getValue());
        }

        int res = executeWsadminJythonScriptResource(ctx, CREATE_STRING_NAMESPACE_BINDING_SCRIPT_RESOURCE_PATH, args.toArray(new String[args.size()]));
        return (res == 0);
    }

    public  KeyValuePair[] getKeyValuePairs() {
        return keyValuePairs;
    }
}
