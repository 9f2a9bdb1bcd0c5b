/*
 * Groups the deployment's deltas by an integer "deploymentGroup" property read from each delta's
 * container. It then builds an orchestration that runs the groups one after another in ascending
 * group order, with the deltas inside each group interleaved. A delta whose container lacks the
 * property, or holds null for it, goes into the Integer.MIN_VALUE group, which runs first.
 */
package com.torrotro.deployit.plugin.orchestrator;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.torrotro.deployit.engine.spi.orchestration.Orchestration;
import com.torrotro.deployit.engine.spi.orchestration.Orchestrations;
import com.torrotro.deployit.engine.spi.orchestration.Orchestrator;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployed;

import java.util.Collection;
import java.util.TreeMap;

@Orchestrator.Metadata(name = "group-based", description = "Enforce a deployment order based on the deployment group property")
public class GroupBasedOrchestrator implements Orchestrator {
    @Override
    public Orchestration orchestrate(DeltaSpecification specification) {
        /// Sort the deployment actions into different lists ....
        TreeMap<Integer, Collection<Delta>> treeMap = new TreeMap<Integer, Collection<Delta>>();
        // The TreeMap sorts the group keys ascending, so keys 2, MIN_VALUE and 1 come out as
        // MIN_VALUE, 1, 2.
        treeMap.putAll(Multimaps.index(specification.getDeltas(), new Function<Delta, Integer>() {
            @Override
            public Integer apply(Delta input) {
                // When a delta has no new deployed, the previous deployed's container decides its
                // group.
                Container container = getDeployed(input).getContainer();

                Integer deploymentGroup = Integer.MIN_VALUE;
                if (container.hasProperty("deploymentGroup")) {
                    deploymentGroup = container.getProperty("deploymentGroup");
                }
                // Guava's Multimaps.index rejects null keys, so a present but unset property must
                // also map to MIN_VALUE.
                if (deploymentGroup == null) {
                    deploymentGroup = Integer.MIN_VALUE;
                }
                return deploymentGroup;
            }
        }).asMap());

        /// Create an interleaved orchestrator for each group of actions
        Collection<Orchestration> lists = Collections2.transform(treeMap.values(), new Function<Collection<Delta>, Orchestration>() {
            @Override
            public Orchestration apply(Collection<Delta> input) {
                // Collections2.transform gives a lazy view, so this runs only when the view is
                // copied for the serial orchestration.
                return Orchestrations.interleaved(Lists.newArrayList(input));
            }
        });

        /// Create the parent serial orchestrator
        return Orchestrations.serial(Lists.newArrayList(lists));
    }

    /**
     * Prefers the new deployed and falls back to the previous one when the new one is null.
     */
    private static Deployed<?, ?> getDeployed(Delta input) {
        return (input.getDeployed() != null) ? input.getDeployed() : input.getPrevious();
    }

}
