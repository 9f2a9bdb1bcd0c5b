/*
 * A configuration item under Environments that holds a list of key-value pairs, the placeholder
 * values for deployments to its environments.
 */
package com.torrotro.deployit.plugin.dictionary.ci;

import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.ConfigurationItemRoot;
import com.torrotro.deployit.ci.mapping.KeyValuePair;

import java.util.ArrayList;
import java.util.List;

@ConfigurationItem(root = ConfigurationItemRoot.ENVIRONMENTS, description = "Values for the placeholders of the deployments to the environments it is a member of")
public class Dictionary extends BaseConfigurationItem {

	@ConfigurationItemProperty(description = "The keys and values")
	private List<KeyValuePair> keyValuePairs = new ArrayList<KeyValuePair>();

	/**
	 * Returns the list itself, not a copy, so changes made by a caller change the dictionary. It
	 * starts empty.
	 */
	public List<KeyValuePair> getKeyValuePairs() {
		return keyValuePairs;
	}
}
