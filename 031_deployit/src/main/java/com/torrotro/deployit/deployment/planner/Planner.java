package com.torrotro.deployit.deployment.planner;

import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;

/**
 * A planner creates a {@link Plan} based on a {@code specification}.
 */
public interface Planner {

	/**
	 * Creates a {@link Plan} from a {@link com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification}.
	 *
	 * @param specification The specification to plan.
	 * @return The plan describing the deployment.
	 */
	Plan plan(DeltaSpecification specification);
}
