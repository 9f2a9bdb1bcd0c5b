/*
 * Supplies the fallback that CompositePackageOrchestrator also uses for versions that are not
 * composite: all deltas of the specification run in one interleaved group, with no ordering by
 * package.
 */
package com.torrotro.deployit.deployment.orchestrator;

import com.torrotro.deployit.engine.spi.orchestration.Orchestration;
import com.torrotro.deployit.engine.spi.orchestration.Orchestrations;
import com.torrotro.deployit.engine.spi.orchestration.Orchestrator;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;

/**
 * Default orchestrator that interleaves all deltas.
 */
@Orchestrator.Metadata(name = "default" , description = "The default orchestrator")
public class DefaultOrchestrator implements Orchestrator {

	@Override
	public Orchestration orchestrate(DeltaSpecification spec) {
		return Orchestrations.interleaved(spec.getDeltas());
	}

}
