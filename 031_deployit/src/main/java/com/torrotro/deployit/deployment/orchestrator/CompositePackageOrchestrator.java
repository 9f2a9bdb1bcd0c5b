/*
 * Orders a deployment's deltas package by package when the deployed application's version is a
 * composite package. Member package ids are taken in declared order, and reversed for a DESTROY so
 * the packages are removed in the opposite order. Each delta is filed under the one member id that
 * prefixes its deployable's id, and the groups run one after another, with the deltas in each
 * group interleaved. Any other version falls back to DefaultOrchestrator.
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
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.Version;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

@Orchestrator.Metadata(name = "composite-package")
public class CompositePackageOrchestrator implements Orchestrator {
	@Override
	public Orchestration orchestrate(final DeltaSpecification specification) {
		final Version version = specification.getDeployedApplication().getVersion();

		if (version instanceof CompositePackage) {
			CompositePackage compositePackage = (CompositePackage) version;
			// Lists.transform gives a read-only view, so it is copied into an ArrayList first;
			// Collections.reverse below needs a list it can change.
			final List<String> ids = Lists.newArrayList(Lists.transform(compositePackage.getPackages(), new Function<Version, String>() {
				@Override
				public String apply(final Version input) {
					return input.getId();
				}
			}));
			// For example, packages [A, B] deploy A then B, but a DESTROY takes B down first, then
			// A.
			if (specification.getOperation() == Operation.DESTROY) {
				Collections.reverse(ids);
			}
			// Multimaps.index stops at the first delta whose lookup throws, so a single unmatched
			// delta fails the whole orchestration. Within each key, deltas keep their order from
			// the specification.
			final ImmutableListMultimap<String, Delta> index = Multimaps.index(specification.getDeltas(), new Function<Delta, String>() {
				@Override
				public String apply(final Delta input) {
					// A DESTROY delta has no new deployed, so getDeployed falls back to the
					// previous one to find which deployable it came from.
					final String id = ((Deployable) getDeployed(input).getDeployable()).getId();
					Collection<String> filter = Collections2.filter(ids, new Predicate<String>() {
						@Override
						public boolean apply(final String input) {
							return id.startsWith(input + "/");
						}
					});
					// Zero or several matching packages fail the whole orchestration; a package
					// id only matches when followed by "/", so "Apps/A/1.0" does not match "Apps/A/1.01/war".
					if (filter.isEmpty() || filter.size() > 1) {
						throw new IllegalStateException(String.format("Found no or more than 1 DeploymentPackage (%s) which could have been the source of [%s]", filter, id));
					}
					return Iterables.get(filter, 0);
				}
			});
			// The outer serial keeps packages apart: every delta of one package is in its own
			// interleaved group, and the groups run in id order. A package with no deltas gets an
			// empty group.
			return Orchestrations.serial(Lists.transform(ids, new Function<String, Orchestration>() {
				@Override
				public Orchestration apply(final String input) {
					return Orchestrations.interleaved(index.get(input));
				}
			}));
		}
		return new DefaultOrchestrator().orchestrate(specification);
	}

	/**
	 * Returns the new deployed when there is one, otherwise the previous one; DESTROY deltas built
	 * with a null deployed take the second branch.
	 */
	private Deployed<?, ?> getDeployed(final Delta input) {
		return input.getDeployed() != null ? input.getDeployed() : input.getPrevious();
	}


}
