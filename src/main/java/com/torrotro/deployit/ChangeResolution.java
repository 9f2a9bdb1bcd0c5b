package com.torrotro.deployit;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents the resolution of a change.
 *
 * Used as result of the {@code com.torrotro.deployit.RunBook}.
 */
public class ChangeResolution {
	/**
	 * A HashSet keeps one copy of equal changes, so adding the same change twice has no effect;
	 * what counts as equal is up to each Change's equals and hashCode.
	 */
	private Set<Change<?>> changes = new HashSet<Change<?>>();
	/**
	 * Steps keep the order they were added in, and duplicates are kept.
	 */
	private List<Step> steps = new ArrayList<Step>();
	
	public ChangeResolution() {
	}
	
	public ChangeResolution(Change<?> c) {
		changes.add(Preconditions.checkNotNull(c, "Change may not be null"));
	}
	
	public ChangeResolution(Change<?> c, List<Step> steps) {
		changes.add(Preconditions.checkNotNull(c, "Change may not be null"));
		// Only the list itself is checked for null; null elements inside it are copied in
		// unchecked.
		this.steps.addAll(Preconditions.checkNotNull(steps, "List of Steps may not be null"));
	}
	
	/**
	 * Returns the changes that were resolved in this ChangeResolution.
	 * @return the changes that were resolved in this ChangeResolution.
	 */
	public Set<Change<?>> getChanges() {
		// Read-only view over the live set: later addChange calls show through it, and callers
		// cannot modify it.
		return Collections.unmodifiableSet(changes);
	}
	
	/**
	 * Returns the steps corresponded to these changes. 
	 * @return The list of steps corresponded for these changes.
	 */
	public List<Step> getSteps() {
		// Read-only view over the live list, so steps added later appear in it too.
		return Collections.unmodifiableList(steps);
	}
	
	/**
	 * Adds a change which was resolved in this ChangeResolution.
	 */
	public void addChange(Change<?> changeToAdd) {
		changes.add(Preconditions.checkNotNull(changeToAdd, "Change may not be null"));
	}
	
	/**
	 * Adds a step which should be executed for this Change.
	 */
	public void addStep(Step stepToAdd) {
		steps.add(Preconditions.checkNotNull(stepToAdd, "Step may not be null"));
	}
	
	/**
	 * Adds steps which should be executed for this Change.
	 */
	public void addSteps(List<Step> stepsToAdd) {
		steps.addAll(Preconditions.checkNotNull(stepsToAdd, "List of Steps may not be null"));
	}
}
