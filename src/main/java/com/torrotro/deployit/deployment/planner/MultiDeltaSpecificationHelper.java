package com.torrotro.deployit.deployment.planner;

import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;

/**
 * Helpers over the delta specifications of a multi-application deployment.
 */
public final class MultiDeltaSpecificationHelper {
    private MultiDeltaSpecificationHelper() {
    }

    /** The application deployed by the specification: the previous one when it is undeployed. */
    public static DeployedApplication correctDeployedApplication(DeltaSpecification specification) {
        return specification.getOperation() == Operation.DESTROY ? specification.getPreviousDeployedApplication() : specification.getDeployedApplication();
    }

    /** The operation all the specifications share, empty when they differ or there are none. */
    public static java.util.Optional<Operation> commonOperation(java.util.List<DeltaSpecification> specifications) {
        java.util.Set<Operation> ops = specifications.stream().map(DeltaSpecification::getOperation).collect(java.util.stream.Collectors.toSet());
        return ops.size() == 1 ? java.util.Optional.of(ops.iterator().next()) : java.util.Optional.empty();
    }

    /** The names of the deployed applications, comma separated, in deployment order. */
    public static String applicationNames(MultiDeltaSpecification specification) {
        return specification.getAllDeltaSpecifications().stream().map(s -> correctDeployedApplication(s).getName()).collect(java.util.stream.Collectors.joining(", "));
    }
}
