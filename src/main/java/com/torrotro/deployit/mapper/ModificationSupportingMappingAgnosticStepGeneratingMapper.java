/*
 * Adapts the modification-supporting step generator for subclasses that need only source and
 * target. Each template method from the parent is overridden as final and forwards to an abstract
 * overload that drops the mapping arguments.
 */
package com.torrotro.deployit.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.mapping.Mapping;

import java.io.Serializable;
import java.util.List;

/**
 * Same as {@link ModificationSupportingStepGeneratingMapper} except that the user doesn't have to deal with mappings,
 * for cases where a mapping can be uniquely identified by its source and target.
 * 
 * @see ModificationSupportingStepGeneratingMapper 
 */
public abstract class ModificationSupportingMappingAgnosticStepGeneratingMapper<S extends Serializable, M extends Mapping<? super S, ? super T>, T extends Serializable>
				extends ModificationSupportingStepGeneratingMapper<S, M, T> {
    public ModificationSupportingMappingAgnosticStepGeneratingMapper(Change<Deployment> change, boolean applyDefaultMappings) {
        super(change, applyDefaultMappings);
    }


    /**
     * Delegates to the parent's single-argument constructor, which turns default mappings on.
     */
    public ModificationSupportingMappingAgnosticStepGeneratingMapper(Change<Deployment> change) {
    	super(change);
	}

	@Override
	protected final void generateAdditionStepsForAddedMapping(S newMappingSource,
					M newMapping, T newMappingTarget, List<Step> steps) {
		// Overload resolution by arity sends this call to the abstract three-argument version, not
		// back to this method.
		generateAdditionStepsForAddedMapping(newMappingSource, newMappingTarget, steps);
	}

	/**
	 * Reached only for added mappings, because the parent turns the addition hook for modified
	 * mappings into a no-op.
	 */
	protected abstract void generateAdditionStepsForAddedMapping(S newMappingSource, T newMappingTarget, List<Step> steps);

	@Override
	protected final void generateModificationStepsForModifiedMapping(S oldSource,
			M oldVersionOfModifiedMapping, T oldTarget, S newSource, M newVersionOfModifiedMapping, T newTarget, List<Step> steps) {
		generateModificationStepsForModifiedMapping(oldSource, oldTarget, newSource, newTarget, steps);
	}

	/**
	 * Called once per modified pair from `generateModificationSteps`.
	 */
	protected abstract void generateModificationStepsForModifiedMapping(S oldSource, T oldTarget, S newSource, T newTarget, List<Step> steps);

	@Override
	protected final void generateDeletionStepsForDeletedMapping(S oldSource, M oldMapping, T oldTarget, List<Step> steps) {
		generateDeletionStepsForDeletedMapping(oldSource, oldTarget, steps);	
	}

	/**
	 * Reached only for deleted mappings, because the deletion hook for modified mappings is a
	 * no-op in the parent.
	 */
	protected abstract void generateDeletionStepsForDeletedMapping(S oldSource, T oldTarget, List<Step> steps);

}
