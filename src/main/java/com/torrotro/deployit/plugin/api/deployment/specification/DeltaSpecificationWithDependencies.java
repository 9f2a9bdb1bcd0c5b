package com.torrotro.deployit.plugin.api.deployment.specification;

import java.util.List;

/** A deployment together with the deployments of the applications it depends on. */
public interface DeltaSpecificationWithDependencies {
    /** All the specifications, dependencies first. */
    List<DeltaSpecification> getAllDeltaSpecifications();

    /** The specifications in groups that can be planned together, in order. */
    List<List<DeltaSpecification>> getAllGroupedDeltaSpecifications();
}
