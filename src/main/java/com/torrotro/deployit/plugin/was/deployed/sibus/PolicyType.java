package com.torrotro.deployit.plugin.was.deployed.sibus;

/**
 * Policy types that can be applied to any deployed service integration bus. These policy type options are displayed in the administrative console
 * when configuring messaging engine policy.
 */
public enum PolicyType {
	/**
	 * SCALABILITY_HA is a constant of its own, not a combination of two values.
	 */
	HA, SCALABILITY, SCALABILITY_HA, CUSTOM
}
