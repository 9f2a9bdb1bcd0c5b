/*
 * Sorts the spec's deltas into one batch per target container, runs the deltas in each batch as an
 * interleaved plan, and chains those batch plans into one serial plan. A delta's container is
 * taken from its new deployed item, or from its previous one when there is no new item.
 */
package com.torrotro.deployit.deployment.orchestrator;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.torrotro.deployit.plugin.api.deployment.execution.Plan;
import com.torrotro.deployit.plugin.api.deployment.execution.Plans;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.server.api.orchestrator.Orchestrator;

import java.util.Collection;
import java.util.List;

/**
 * Orchestrator that interleaves the deltas targeting the same container and handles the containers in series.
 */
@Orchestrator.Metadata(name="container-by-container-serial")
public class ContainerByContainerOrchestrator implements Orchestrator {
	@Override
	public Plan orchestrate(DeltaSpecification spec) {

		List<Delta> deltas = spec.getDeltas();
		Function<Delta, Container> transformToContainers = new Function<Delta, Container>() {
			@Override
			public Container apply(Delta delta) {
				// Each delta is keyed by the container of the item it touches, so every delta for
				// that container lands in the same group.
				return getDeployed(delta).getContainer();
			}
		};

		Function<Collection<Delta>, Plan> transformToPlan = new Function<Collection<Delta>, Plan>() {
			@Override
			public Plan apply(Collection<Delta> deltas) {
				return Plans.interleaved(Lists.newArrayList(deltas));
			}
		};

		// Guava's index keeps keys in first-seen order, so deltas A@c1, B@c2, C@c1 become
		// serial[interleaved(A, C), interleaved(B)].
		return Plans.serial(Lists.newArrayList(Iterables.transform(Multimaps.index(deltas, transformToContainers).asMap()
				.values(), transformToPlan)));
	}

	private Deployed<?, ?> getDeployed(Delta delta) {
		// The new deployed item wins when present; otherwise the previous one supplies the
		// container.
		return (delta.getDeployed() != null) ? delta.getDeployed() : delta.getPrevious();
	}

}
