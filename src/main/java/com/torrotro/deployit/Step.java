package com.torrotro.deployit;

import java.io.Serializable;

/**
 * Steps are executed in a ChangePlan. A step cannot do much by itself
 * except provide a bit of logic that can be logged.
 *
 */
public interface Step extends Serializable {
	/**
	 * Get a description of this step. The description is used for 
	 * logging.
	 * 
	 * @return a description of the step.
	 */
	String getDescription();

	/**
	 * Executes this step.
	 * 
	 * @param context - The ExecutionContext. This object is transient and not serializable.
	 * @return true if execution succeeded, false otherwise.
	 */
	boolean execute(StepExecutionContext context);
}
