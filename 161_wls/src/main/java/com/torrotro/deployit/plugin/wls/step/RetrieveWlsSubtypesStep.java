package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.wls.ci.WlsDomain;

/**
 * Retrieves the sub types such as servers and clusters, so that these objects can be
 * traversed as well.
 * <p>
 * TODO: Add JDBC and JMS resources.
 */
public class RetrieveWlsSubtypesStep extends WlsStepBase {

    public RetrieveWlsSubtypesStep(WlsDomain domain) {
        super(domain);
        setDescription("Retrieve clusters and servers from domain " + domain);
    }

    /**
     * Results go into the context under the keys "WlsCluster" and "WlsServer", and code reading
     * them back must use the same keys. The step always reports success.
     */
    public boolean execute(StepExecutionContext ctx) {
        // Retrieve the clusters
        ctx.logOutput("Retrieving clusters...");
        ctx.setAttribute("WlsCluster", domain.getObjectInfoWithSubLevelByTypeNamesOnly(ctx, "/Clusters"));

        // Retrieve the servers
        ctx.logOutput("Retrieving clusters done. Retrieving servers...");
        ctx.setAttribute("WlsServer", domain.getObjectInfoWithSubLevelByTypeNamesOnly(ctx, "/Servers"));

        // TODO: jdbc resources, jms resources
        ctx.logOutput("Retrieving servers done. Will now discover properties of servers and clusters found...");

        return true;
    }

}
