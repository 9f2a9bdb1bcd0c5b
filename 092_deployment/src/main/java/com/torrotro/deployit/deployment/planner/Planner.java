/*
 * Declares the contract for turning a delta specification, read through a repository, into a Plan.
 */
package com.torrotro.deployit.deployment.planner;

import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.services.Repository;

public interface Planner {

    Plan plan(DeltaSpecification deltaSpecification, Repository repository);
}
