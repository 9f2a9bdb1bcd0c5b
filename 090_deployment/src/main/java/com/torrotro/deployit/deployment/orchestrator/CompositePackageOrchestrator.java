/*
 * Plans a composite-package deployment as a serial chain with one stage per member package. Each
 * delta is assigned to the single member whose ID plus "/" is a prefix of the delta's deployable
 * ID. For DESTROY the member order is reversed. A stage is either a parallel set of sub-plans, one
 * per deltaToContainer group, or an interleaved plan of that member's deltas, depending on the
 * deployed application's parallel-by-container flag. Any version that is not a CompositePackage is
 * handed to DefaultOrchestrator instead.
 */
package com.torrotro.deployit.deployment.orchestrator;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.torrotro.deployit.engine.spi.orchestration.Orchestration;
import com.torrotro.deployit.engine.spi.orchestration.Orchestrations;
import com.torrotro.deployit.engine.spi.orchestration.Orchestrator;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.udm.CompositePackage;
import com.torrotro.deployit.plugin.api.udm.Version;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

@Orchestrator.Metadata(name = "composite-package")
public class CompositePackageOrchestrator extends ContainerOrchestratorBase implements Orchestrator {

    @Override
    public Orchestration orchestrate(final DeltaSpecification specification) {
        Version version = specification.getDeployedApplication().getVersion();
        if (version instanceof CompositePackage) {
            final CompositePackage compositePackage = (CompositePackage) version;
            final Boolean compositeParallel = specification.getDeployedApplication().isParallelByContainer();
            // Copied into an ArrayList because the view from Lists.transform does not support set,
            // which Collections.reverse below needs.
            final List<String> ids = Lists.newArrayList(Lists.transform(compositePackage.getPackages(), new Function<Version, String>() {
                @Override
                public String apply(Version input) {
                    return input.getId();
                }
            }));
            // Destroying walks members opposite to their listed order, e.g. members [a, b, c] are
            // handled as c, b, a.
            if (specification.getOperation() == Operation.DESTROY) {
                Collections.reverse(ids);
            }

            // Transform the Deltas from the Specification in a Multimap (key = package ID)
            final ImmutableListMultimap<String, Delta> index = Multimaps.index(specification.getDeltas(), new Function<Delta, String>() {
                @Override
                public String apply(Delta input) {
                    // Each delta belongs to the member whose ID, followed by "/", is a prefix of
                    // its deployable's ID.
                    final String id = getDeployed(input).getDeployable().getId();
                    // Find the single package whose ID is a prefix of the deployable's ID
                    Collection<String> filter = Collections2.filter(ids, new Predicate<String>() {
                        @Override
                        public boolean apply(String input) {
                            // The trailing slash stops a member such as app/1 from claiming
                            // app/10/web, while app/1/web still matches app/1.
                            return id.startsWith(input + "/");
                        }
                    });
                    // Multimaps.index runs eagerly, so a delta with no owning member or several
                    // owning members aborts the whole orchestrate call with this exception.
                    if (filter.isEmpty() || filter.size() > 1) {
                        throw new IllegalStateException(String.format("Found no or more than 1 DeploymentPackage (%s) which could have been the source of [%s]", filter, id));
                    }
                    // Exactly one candidate remains here, so its ID becomes the multimap key.
                    return Iterables.get(filter, 0);
                }
            });

            // Stages follow the order of ids, so the reversal above applies; a member with no
            // deltas gets a stage built from the empty list that index.get returns.
            return Orchestrations.serial(Lists.transform(ids, new Function<String, Orchestration>() {
                @Override
                public Orchestration apply(String id) {
                    // The member's deltas are regrouped by deltaToContainer, and deltasToPlan
                    // turns each group into a sub-plan that runs alongside the others.
                    if (compositeParallel) {
                        return Orchestrations.parallel(Lists.newArrayList(Iterables.transform(Multimaps.index(index.get(id), deltaToContainer).asMap().values(), deltasToPlan)));
                    }
                    return Orchestrations.interleaved(index.get(id));
                }
            }));
        }
        // Reached only when the version is not a CompositePackage.
        return new DefaultOrchestrator().orchestrate(specification);
    }

}
