/*
 * A mapping of a deployable artifact onto a target that also carries placeholder values. The
 * key/value pairs and the placeholder format are marked with their own annotations. These two tell
 * whoever fills in the artifact's files which keys to replace and how placeholders are written.
 */
package com.torrotro.deployit.ci.artifact.mapping;

import com.torrotro.deployit.ConfigurationItemPlaceholderFormat;
import com.torrotro.deployit.ConfigurationItemPlaceholders;
import com.torrotro.deployit.ci.mapping.KeyValuePair;
import com.torrotro.deployit.ci.mapping.SourcePropertyOverridingMapping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps an artifact onto a target, with the values of the placeholders in its files.
 */
public abstract class DeployableArtifactMapping<S extends Serializable, T extends Serializable> extends SourcePropertyOverridingMapping<S, T> {

	/**
	 * A list rather than a map; when it is turned into a map with KeyValuePair.toMap, a later pair
	 * overrides an earlier one with the same key.
	 */
	@ConfigurationItemPlaceholders
	private List<KeyValuePair> keyValuePairs = new ArrayList<KeyValuePair>();

	/**
	 * Defaults to SPRING, so a key named db.url is looked for as ${db.url} in the files.
	 */
	@ConfigurationItemPlaceholderFormat
	private PlaceholderFormat placeholderFormat = PlaceholderFormat.SPRING;

	public DeployableArtifactMapping() {
	}

	public DeployableArtifactMapping(S source, T target) {
		super(source, target);
	}

	public List<KeyValuePair> getKeyValuePairs() {
		return keyValuePairs;
	}

	/**
	 * Replaces the whole list rather than copying it, so the caller's list becomes the mapping's
	 * own.
	 */
	public void setKeyValuePairs(List<KeyValuePair> keyValuePairs) {
		this.keyValuePairs = keyValuePairs;
	}

	public PlaceholderFormat getPlaceholderFormat() {
		return placeholderFormat;
	}
}
