/*
 * Plans a deployment whose application version is a composite package by grouping its deltas per
 * member package and running the groups one after another, member by member. Each delta is
 * assigned to the single member whose id, followed by "/", starts the deployable's id. The deltas
 * within a group are interleaved, and the groups are chained serially in package order, reversed
 * when destroying. Any other version is handed to the default orchestrator unchanged.
 */
package com.torrotro.deployit.deployment.orchestrator;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.torrotro.deployit.plugin.api.deployment.execution.Plan;
import com.torrotro.deployit.plugin.api.deployment.execution.Plans;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.udm.CompositePackage;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.server.api.orchestrator.Orchestrator;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

@Orchestrator.Metadata(name = "composite-package")
public class CompositePackageOrchestrator implements Orchestrator {
    @Override
    public Plan orchestrate(final DeltaSpecification specification) {
        Version version = specification.getDeployedApplication().getVersion();
        if ((Object) version instanceof CompositePackage) {
            CompositePackage compositePackage = (CompositePackage) (Object) version;
            // The transformed view is copied into a mutable list because the reverse below writes
            // into it.
            List<String> ids = Lists.newArrayList(Lists.transform(compositePackage.getPackages(), new Function<Version, String>() {
                @Override
                public String apply(Version input) {
                    return input.getId();
                }
            }));

            // Undeploying walks the members last-to-first, the opposite of the order used for
            // other operations.
            if (specification.getOperation() == Operation.DESTROY) {
                Collections.reverse(ids);
            }

            // Each delta belongs to the package whose id prefixes the deployable's id
            final ImmutableListMultimap<String, Delta> index = Multimaps.index(specification.getDeltas(), new Function<Delta, String>() {
                @Override
                public String apply(Delta input) {
                    // Destroy deltas have no new deployed, so getDeployed falls back to the
                    // previous one to find the deployable.
                    final String id = getDeployed(input).getDeployable().getId();
                    Collection<String> filter = Collections2.filter(ids, new Predicate<String>() {
                        @Override
                        public boolean apply(String input) {
                            // Matching is by prefix up to a "/", so "Apps/A/1.0" does not match
                            // "Apps/A/1.01/war".
                            return id.startsWith(input + "/");
                        }
                    });
                    // Multimaps.index applies this function eagerly. A deployable matched by zero
                    // members fails the whole orchestration, and so does one matched by two, such
                    // as "Apps/A" and "Apps/A/sub" for "Apps/A/sub/war".
                    if (filter.isEmpty() || filter.size() > 1) {
                        throw new IllegalStateException(String.format("Found no or more than 1 DeploymentPackage (%s) which could have been the source of [%s]", filter, id));
                    }
                    return Iterables.get(filter, 0);
                }
            });

            return Plans.serial(Lists.transform(ids, new Function<String, Plan>() {
                @Override
                public Plan apply(String input) {
                    // A member with no deltas gets an empty list from the index, so its
                    // interleaved plan is built from no deltas.
                    return Plans.interleaved(index.get(input));
                }
            }));
        } else {
            return new DefaultOrchestrator().orchestrate(specification);
        }
    }

    /**
     * Returns the new deployed when present, otherwise the previous one; it is used only to find
     * the deployable's id.
     */
    private Deployed<?, ?> getDeployed(Delta input) {
        return input.getDeployed() != null ? input.getDeployed() : input.getPrevious();
    }
}
