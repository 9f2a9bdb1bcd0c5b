/*
 * Collects deltas and application-level settings through chained calls, then builds a
 * DefaultDeltaSpecification from them. Per-delta calls append DefaultDelta entries in call order.
 * The application calls set the overall operation and the previous and current
 * DeployedApplication, and the last such call wins. A fresh builder starts as CREATE with no
 * applications and no deltas.
 */
package com.torrotro.deployit.deployment.planner;

import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;

import java.util.List;

public class DeltaSpecificationBuilder {
	private Operation operation = Operation.CREATE;
	private List<Delta> deltas = Lists.newArrayList();
    private DeployedApplication previousDeployedApplication;
	private DeployedApplication deployedApplication;

	public static DeltaSpecificationBuilder newSpecification() {
		return new DeltaSpecificationBuilder();
	}

	/**
	 * The (previous, deployed) pairs are: CREATE (null, d), MODIFY (p, d), DESTROY (d, null), NOOP
	 * (d, d). A delta's operation is not checked against the specification's operation.
	 */
	public DeltaSpecificationBuilder create(Deployed deployed) {
		return with(Operation.CREATE, null, deployed);
	}

	public DeltaSpecificationBuilder modify(Deployed previous, Deployed deployed) {
		return with(Operation.MODIFY, previous, deployed);
	}

	public DeltaSpecificationBuilder destroy(Deployed deployed) {
		return with(Operation.DESTROY, deployed, null);
    }

	public DeltaSpecificationBuilder noOp(Deployed deployed) {
		return with(Operation.NOOP, deployed, deployed);
    }

    private DeltaSpecificationBuilder with(Operation operation, Deployed previous, Deployed deployed) {
		deltas.add(new DefaultDelta(operation, previous, deployed));
		return this;
	}

	/**
	 * Sets both the previous and the current application, so a specification built after this call
	 * carries both sides of the upgrade.
	 */
	public DeltaSpecificationBuilder upgrade(DeployedApplication previous, DeployedApplication deployment) {
        this.previousDeployedApplication = previous;
		this.deployedApplication = deployment;
		this.operation = Operation.MODIFY;
		return this;
	}

    /**
     * @deprecated Use upgrade(DeployedApplication, DeployedApplication).
     */
	@Deprecated
	public DeltaSpecificationBuilder upgrade(DeployedApplication deployment) {
		// Leaves previousDeployedApplication as it was, which is null on a fresh builder.
		this.deployedApplication = deployment;
		this.operation = Operation.MODIFY;
		return this;
	}


	public DeltaSpecificationBuilder undeploy(DeployedApplication deployment) {
		// For an undeploy, previous and current are the same application.
		this.previousDeployedApplication = deployment;
		this.deployedApplication = deployment;
		this.operation = Operation.DESTROY;
		return this;
	}

	public DeltaSpecificationBuilder initial(DeployedApplication deployment) {
		// Does not clear previousDeployedApplication, so calling this after upgrade keeps the
		// earlier previous application.
		this.deployedApplication = deployment;
		this.operation = Operation.CREATE;
		return this;
	}

	public DeltaSpecification build() {
		return new DefaultDeltaSpecification(operation, previousDeployedApplication, deployedApplication, deltas);
	}
}
