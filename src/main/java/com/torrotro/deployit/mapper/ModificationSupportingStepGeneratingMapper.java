package com.torrotro.deployit.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.mapping.Mapping;

import java.io.Serializable;
import java.util.List;

/**
 * A {@link Mapper} that provides implementations of several template methods from its super class, so that subclasses can
 * focus on determining the {@link Step}s for addition, modification, and deletion of a {@link Mapping}.
 * <p/>
 * Modified mappings are handled by {@link #generateModificationSteps(java.util.List)}, which delegates to
 * {@link #generateModificationStepsForModifiedMapping} for each modified mapping, instead of generating addition and
 * deletion steps for them.
 */
public abstract class ModificationSupportingStepGeneratingMapper<S extends Serializable, M extends Mapping<? super S, ? super T>, T extends Serializable> extends
				StepGeneratingMapper<S, M, T> {

	/**
	 * With both modified-mapping hooks fixed to no-ops, the inherited addition and deletion passes
	 * emit nothing for modified pairs.
	 */
	protected ModificationSupportingStepGeneratingMapper(Change<Deployment> change, boolean applyDefaultMappings) {
        super(change, applyDefaultMappings);
    }


    protected ModificationSupportingStepGeneratingMapper(Change<Deployment> change) {
        // Default mappings are on, unlike the Mapper default.
        this(change, true);
    }


    /**
	 * Overridden to an empty implementation since modified mappings are handled by {@link #generateModificationSteps(java.util.List)}.
	 */
	@Override
	protected final void generateAdditionStepsForModifiedMapping(S newMappingSource, M newVersionOfModifiedMapping,
					T newMappingTarget, List<Step> steps) {
		// NOP
	}
	
	/**
	 * Overridden to an empty implementation since modified mappings are handled by {@link #generateModificationSteps(java.util.List)}.
	 */
	@Override
	protected final void generateDeletionStepsForModifiedMapping(S oldMappingSource, M oldVersionOfModifiedMapping,
					T oldMappingTarget, List<Step> steps) {
		// NOP
	}

	/**
	 * The only place modified pairs produce steps. Callers must invoke it in addition to the
	 * addition and deletion passes.
	 */
	public final void generateModificationSteps(List<Step> steps) {
		for (Pair<M, M> m : modifiedMappings) {
			M oldM = m.getFirst();
			M newM = m.getSecond();
			// The old and new versions of each pair are passed together so one set of steps can
			// cover the change.
			generateModificationStepsForModifiedMapping(oldM.getSource(), oldM, oldM.getTarget(), newM.getSource(), newM, newM.getTarget(), steps);
		}
	}

	/**
	 * Override this to generate steps for a modified Mapping. Does nothing by default.
	 * <p/>
	 * The old and new versions of the Mapping, its source and target CIs are all given as well.
	 */
	protected void generateModificationStepsForModifiedMapping(S oldMappingSource, M oldVersionOfModifiedMapping,
					T oldMappingTarget, S newMappingSource, M newVersionOfModifiedMapping, T newMappingTarget,
					List<Step> steps) {
		// NOP
	}
}
