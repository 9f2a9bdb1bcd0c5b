package com.torrotro.deployit;

import java.util.Collection;

/**
 * A set of instructions used to handle a {@link Change} to a {@link ConfigurationItem}
 *
 *
 */
public interface RunBook {
	
	/**
	 * To handle the given change use the instructions in its runbook.
	 *
	 * @param changePlan   The ChangePlan containing a given change
	 * @return a collection of resolutions which contains the changes which were resolved in this runbook and the steps needed to execute the runbook
	 */
	Collection<ChangeResolution> resolve(ChangePlan changePlan);

}
