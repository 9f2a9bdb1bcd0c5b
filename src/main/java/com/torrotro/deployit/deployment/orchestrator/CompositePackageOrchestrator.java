/*
 * Builds a serial orchestration with one interleaved group per member package when the application
 * version is a composite package. Each delta is indexed under the member package id that prefixes
 * its deployable's id, and the groups follow the package list.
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
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.Version;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * This orchestrator aggregates incoming deltas by their parent Deployment Package and runs them interleaved.
 * If the deployed version is not a composite package, the behaviour of the Default Orchestrator is used.
 * If a delta's package can not be determined unambiguously, an IllegalStateException is thrown.
 *
 * In case of a destroy operation, the ordering of the included packages is reversed.
 */
@Orchestrator.Metadata(name = "composite-package")
public class CompositePackageOrchestrator implements Orchestrator {
    @Override
    public Orchestration orchestrate(DeltaSpecification specification) {
        Version version = specification.getDeployedApplication().getVersion();
        if (version instanceof CompositePackage) {
            CompositePackage compositePackage = (CompositePackage) version;

            // The ids are copied because Lists.transform returns a read-only view, and
            // Collections.reverse rearranges the list in place.
            List<String> ids = Lists.newArrayList(Lists.transform(compositePackage.getPackages(), new Function<Version, String>() {
                @Override
                public String apply(Version input) {
                    return input.getId();
                }
            }));

            if (specification.getOperation() == Operation.DESTROY) {
                Collections.reverse(ids);
            }

            // Multimaps.index builds the whole index up front. One delta whose package cannot be
            // matched throws before any orchestration is returned.
            final ImmutableListMultimap<String, Delta> index = Multimaps.index(specification.getDeltas(), new Function<Delta, String>() {
                @Override
                public String apply(Delta input) {
                    // For a DESTROY delta getDeployed falls back to the previous state, so its
                    // deployable id is still available for matching.
                    final String id = getDeployed(input).getDeployable().getId();
                    Collection<String> filter = Collections2.filter(ids, new Predicate<String>() {
                        @Override
                        public boolean apply(String input) {
                            // Matching is by id prefix followed by "/", so "Apps/A/1.0" does not
                            // match "Apps/A/1.01/war".
                            return id.startsWith(input + "/");
                        }
                    });
                    // This amounts to exactly one match. Example: member ids "Apps/A/1.0" and
                    // "Apps/B/1.0" with a deployable "Apps/C/2.0/ear" give no match, and the
                    // exception lists the empty filter.
                    if (!filter.isEmpty() && filter.size() <= 1) {
                        return Iterables.get(filter, 0);
                    }
                    throw new IllegalStateException(String.format("Found no or more than 1 DeploymentPackage (%s) which could have been the source of [%s]", filter, id));
                }
            });

            // A member package with no deltas gets an empty list from the multimap and so becomes
            // an empty interleaved group. The transform is a lazy view over ids.
            return Orchestrations.serial(Lists.transform(ids, new Function<String, Orchestration>() {
                @Override
                public Orchestration apply(String input) {
                    return Orchestrations.interleaved(index.get(input));
                }
            }));
        } else {
            // A new DefaultOrchestrator is created for each non-composite call.
            return new DefaultOrchestrator().orchestrate(specification);
        }
    }

    /**
     * Prefers the new deployed state and falls back to the previous one. It returns null when both
     * are null.
     */
    private Deployed<?, ?> getDeployed(Delta input) {
        return input.getDeployed() != null ? input.getDeployed() : input.getPrevious();
    }
}
