package com.torrotro.deployit;

import java.util.List;
import java.util.Map;

/**
 * A set of changes to configuration items.
 *
 */
public interface ChangePlan {		
	/**
	 * Returns the changes in this change plan.
	 * @return the changes in this change plan.
	 */
	List<Change<?>> getChanges();
	
	/**
	 * Adds steps to the change plan.
	 * @param steps The list of steps to add.
	 */
	void addSteps(List<Step> steps);

	/**
	 * Executes all steps in the change plan in order.
	 * @param params Map containing runtime parameters which can be passed to the plan steps
	 */
	void execute(Map<String, Object> params);
}
