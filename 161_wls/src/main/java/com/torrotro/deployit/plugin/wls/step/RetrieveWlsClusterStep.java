/*
 * Refreshes a cluster from its domain: execute looks up the cluster's object under /Clusters and
 * copies back its name, and getDescription labels the step.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.Step;
import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.wls.ci.WlsCluster;

import java.util.Map;

public class RetrieveWlsClusterStep implements Step {

    private WlsCluster cluster;

    public RetrieveWlsClusterStep(WlsCluster cluster) {
        this.cluster = cluster;
    }

    /**
     * For a cluster named c1 the lookup path is /Clusters/c1; a null lookup result fails the step,
     * otherwise the cluster name is overwritten with the returned Name entry.
     */
    public boolean execute(StepExecutionContext ctx) {
        String containmentpath = "/Clusters/" + cluster.getName();
        Map<String, String> objectOnfo = cluster.getDomain().getObjectInfo(containmentpath);

        if (objectOnfo == null) {
            return false;
        } else {
            cluster.setName(objectOnfo.get("Name"));
            return true;
        }
    }

    public String getDescription() {
        return "Retrieve properties of WebLogic cluster \"" + cluster.getLabel() + "\" on domain " + cluster.getDomain();
    }
}
