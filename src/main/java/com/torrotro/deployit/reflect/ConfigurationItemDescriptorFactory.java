package com.torrotro.deployit.reflect;

import java.io.Serializable;

/**
 * Finds the descriptor of a CI through the helper (the descriptor repository) that registered itself last.
 */
public class ConfigurationItemDescriptorFactory {

	private static volatile ConfigurationItemDescriptorFactoryHelper helper;

	public ConfigurationItemDescriptorFactory(ConfigurationItemDescriptorFactoryHelper helper) {
		ConfigurationItemDescriptorFactory.helper = helper;
	}

	/** Null when no repository is registered or it does not know the CI's type. */
	public static ConfigurationItemDescriptor getDescriptor(Serializable ci) {
		return helper == null ? null : helper.getDescriptor(ci);
	}
}
