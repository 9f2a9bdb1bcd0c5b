package com.torrotro.deployit.deployment.planner;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecificationWithDependencies;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Groups of delta specifications in priority order, plus the orchestrator names taken from the
 * main specification.
 */
public class MultiDeltaSpecification implements DeltaSpecificationWithDependencies {

	/**
	 * List of list of deltas of different priorities,
	 * to set ordering between planned Deltas from different priority.
	 */
	private final List<List<DeltaSpecification>> deltaSpecifications;

	/**
	 * List of Orchestrator related to this collection of collection.
	 */
	private final List<String> orchestrators;

	/**
	 * A lone specification becomes a single group containing only itself.
	 */
	public MultiDeltaSpecification(DeltaSpecification deltaSpecification) {
		this(deltaSpecification, Collections.emptyList());
	}

	private MultiDeltaSpecification(DeltaSpecification deltaSpecification, List<List<DeltaSpecification>> deltaSpecifications) {
		Preconditions.checkNotNull(deltaSpecification, "Wrong usage of internal API: mainDeltaSpecification must not be null");

		// Copies both levels so the add below works on the immutable empty list and never changes
		// the caller's lists.
		this.deltaSpecifications = deltaSpecifications.stream().map(d -> d.stream().collect(Collectors.toList())).collect(Collectors.toList());

		final List<DeltaSpecification> emptyList = new ArrayList<>();
		emptyList.add(deltaSpecification);
		// The main specification is appended last as its own group. Example: dependencies [[a, b],
		// [c]] give [[a, b], [c], [main]].
		this.deltaSpecifications.add(emptyList);

		// Orchestrators come only from the main specification's deployed application.
		this.orchestrators = MultiDeltaSpecificationHelper.correctDeployedApplication(deltaSpecification).getOrchestrator();
	}

	/**
	 * Used for rollback and undeploy. The lists are kept as given, without copying, and at least
	 * one group is required, otherwise IllegalArgumentException.
	 */
	private MultiDeltaSpecification(List<List<DeltaSpecification>> deltaSpecifications, List<String> orchestrators) {
		Preconditions.checkArgument(deltaSpecifications.size() >= 1, "Wrong usage of internal API: allDeltaSpecifications must contain 1 element");

		this.orchestrators = orchestrators;
		this.deltaSpecifications = deltaSpecifications;
	}

	private Stream<List<DeltaSpecification>> deltaSpecificationStream() {
		return deltaSpecifications.stream();
	}

	/**
	 * @return All delta specifications in this object as a flat-structure list.
	 */
	@Override
	public List<DeltaSpecification> getAllDeltaSpecifications() {
		// Returns a new list on each call, in group order and then in order within each group.
		return flattenDeltaSpecs();
	}

	private List<DeltaSpecification> flattenDeltaSpecs() {
		final List<DeltaSpecification> deltaSpecs = new ArrayList<>();
		deltaSpecificationStream().forEach(deltaSpecs::addAll);

		return deltaSpecs;
	}

	/**
	 * @return All delta specifications in this object grouped by there corresponding Priorities.
	 */
	@Override
	public List<List<DeltaSpecification>> getAllGroupedDeltaSpecifications() {
		// Returns the internal list itself, so changes made through it affect this object.
		return deltaSpecifications;
	}

	/**
	 * Returns all DeloyedApplications of all specifications.
	 *
	 * @return All deployed applications from all delta specifications.
	 */
	public List<DeployedApplication> getAllDeployedApplications() {
		return flattenDeltaSpecs().stream()
				.map(MultiDeltaSpecificationHelper::correctDeployedApplication)
				.collect(Collectors.toList());
	}

	public List<Delta> getAllDeltas() {
		return flattenDeltaSpecs().stream()
				.flatMap(spec -> spec.getDeltas().stream())
				.collect(Collectors.toList());
	}

	/**
	 * Returns all orchestrator names of a DeltaSpecification.
	 *
	 * @return All Orchestrators as a list.
	 */
	public List<String> getOrchestrators() {
		// Read-only view; it still reflects later changes to the list passed in for rollback or
		// undeploy.
		return Collections.unmodifiableList(orchestrators);
	}

	public static MultiDeltaSpecification withDependencies(DeltaSpecification main, List<List<DeltaSpecification>> dependencies) {
		return new MultiDeltaSpecification(main, dependencies);
	}

	public static MultiDeltaSpecification forRollback(List<List<DeltaSpecification>> deltaSpecifications, List<String> orchestators) {
		return new MultiDeltaSpecification(deltaSpecifications, orchestators);
	}

	public static MultiDeltaSpecification forUndeploy(List<List<DeltaSpecification>> deltaSpecifications, List<String> orchestators) {
		return new MultiDeltaSpecification(deltaSpecifications, orchestators);
	}
}
