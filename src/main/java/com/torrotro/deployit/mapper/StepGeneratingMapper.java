package com.torrotro.deployit.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.mapping.Mapping;

import java.io.Serializable;
import java.util.List;

/**
 * Turns the mapper's added, modified and deleted lists into steps appended to a caller-supplied
 * list, in list order.
 */
public abstract class StepGeneratingMapper<S extends Serializable, M extends Mapping<? super S, ? super T>, T extends Serializable> extends
				Mapper<S, M, T> {

    public StepGeneratingMapper(Change<Deployment> change, boolean applyDefaultMappings) {
        super(change, applyDefaultMappings);
    }


    public StepGeneratingMapper(Change<Deployment> change) {
        super(change);
    }


    /**
     * Added mappings come first, then the new versions of modified pairs.
     */
    public final void generateAdditionSteps(List<Step> steps) {
		for (M m : addedMappings) {
			generateAdditionStepsForAddedMapping(m.getSource(), m, m.getTarget(), steps);
		}
		for (Pair<M, M> m : modifiedMappings) {
			M newM = m.getSecond();
			generateAdditionStepsForModifiedMapping(newM.getSource(), newM, newM.getTarget(), steps);
		}
	}
	
	/**
	 * Override this if you want to do something special for the new version of a modified {@link Mapping}.
	 * Delegates to {@link #generateAdditionStepsForAddedMapping(Serializable, Mapping, Serializable, java.util.List)}
	 * by default.
	 * 
	 */
	protected void generateAdditionStepsForModifiedMapping(S newMappingSource, M newVersionOfModifiedMapping, T newMappingTarget,
					List<Step> steps) {
		// By default the new version of a modified mapping is deployed just like an added one.
		generateAdditionStepsForAddedMapping(newMappingSource, newVersionOfModifiedMapping, newMappingTarget, steps);
	}

	/**
	 * Override this if you want to do something special for the old version of a modified {@link Mapping}. The old
	 * version of the {@link Mapping}, its source and target CIs are given as well.
	 * <p/>
	 * Delegates to
	 * {@link #generateDeletionStepsForDeletedMapping(Serializable, Mapping, Serializable, java.util.List)}
	 * by default.
	 * 
	 */
	protected void generateDeletionStepsForModifiedMapping(S oldMappingSource, M oldVersionOfModifiedMapping,
					T oldMappingTarget, List<Step> steps) {
		// By default the old version of a modified mapping is undeployed just like a deleted one.
		// A modification thus becomes a removal plus an addition.
		generateDeletionStepsForDeletedMapping(oldMappingSource, oldVersionOfModifiedMapping, oldMappingTarget, steps);
	}

	/**
	 * Old versions of modified pairs come first, then deleted mappings. The caller decides whether
	 * this pass runs before or after generateAdditionSteps.
	 */
	public final void generateDeletionSteps(List<Step> steps) {
		for (Pair<M, M> m : modifiedMappings) {
			M oldM = m.getFirst();
			generateDeletionStepsForModifiedMapping(oldM.getSource(), oldM, oldM.getTarget(), steps);
		}
		for (M m : deletedMappings) {
			generateDeletionStepsForDeletedMapping(m.getSource(), m, m.getTarget(), steps);
		}
	}

	/**
	 * Override this to set which {@link Step}s need to be executed to hot-deploy an added mapping. The new mapping
	 * (with source and target CIs) is given as a parameter.
	 */
	protected abstract void generateAdditionStepsForAddedMapping(S newMappingSource, M newMapping, T newMappingTarget, List<Step> steps);

	/**
	 * Override this to set which {@link Step}s need to be executed to hot-undeploy a deleted {@link Mapping}. The old mapping
	 * (with source and target CIs) is given as a parameter.
	 */
	protected abstract void generateDeletionStepsForDeletedMapping(S oldMappingSource, M oldMapping, T oldMappingTarget, List<Step> steps);

}
