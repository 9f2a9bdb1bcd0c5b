/*
 * Fills blank values in a list of key/value pairs from the dictionaries attached to the
 * deployment's target environment. process merges every Dictionary member of that environment into
 * one flat map. For each pair whose value is blank, it looks the key up under prefixes built from
 * the application and environment names, from most to least specific, and writes the first hit
 * back into the pair. Pairs that already hold a non-blank value are left as they are.
 */
package com.torrotro.deployit.plugin.dictionary;

import com.google.common.collect.Maps;
import com.torrotro.deployit.ci.Application;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.Environment;
import com.torrotro.deployit.ci.mapping.KeyValuePair;
import com.torrotro.deployit.plugin.dictionary.ci.Dictionary;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AutoFiller {

	protected final Deployment deployment;

	public AutoFiller(Deployment deployment) {
		this.deployment = deployment;
	}

	public void process(List<KeyValuePair> keyValuePairs) {
		Application application = deployment.getSource().getApplication();
		Environment environment = deployment.getTarget();

		logger.debug("input kvp " + keyValuePairs);

		// The map is built once per call, so every pair resolves against the same merged map.
		Map<String, String> flattenKeyValuePairs = getAvailableDictionary(deployment);
		if (logger.isDebugEnabled()) {
			logger.debug("available key value pair: " + flattenKeyValuePairs);
		}

		for (com.torrotro.deployit.ci.mapping.KeyValuePair actualEntry : keyValuePairs) {
			// isNotBlank treats null, empty and whitespace-only values as blank, so only those
			// pairs get filled.
			if (StringUtils.isNotBlank(actualEntry.getValue())) {

				if (logger.isDebugEnabled()) {
					logger.debug("already overridden property for key " + actualEntry.getKey() + " -> " + actualEntry.getValue());
				}
				continue;
			}

			// find something in our "dictionary" for the key
			String value = findMatchingValue(actualEntry.getKey(), flattenKeyValuePairs, application, environment);
			// A null result leaves the pair blank rather than clearing it.
			if (value != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("resolved property for key " + actualEntry.getKey() + " -> " + value);
				}
				actualEntry.setValue(value);
			}
		}
	}

	private String findMatchingValue(String key, Map<String, String> flattenKeyValuePairs, Application application,
			Environment environment) {

		// try to find something the 'best' match

		String envName = StringUtils.substringAfterLast(environment.getLabel(), "/");
		String envKey = envName.toLowerCase() + "." + key;
		logger.debug("envKey " + envKey);

		String appName = StringUtils.substringAfterLast(application.getLabel(), "/");
		String appKey = appName.toLowerCase() + "." + key;
		logger.debug("appKey " + appKey);

		String appEnvKey = appName.toLowerCase() + "." + envName.toLowerCase() + "." + key;
		logger.debug("appEnvKey " + appEnvKey);

		// Lookup order is app.env.key, env.key, app.key, then the bare key. For example, app
		// "Shop", env "Prod" and key "port" try "shop.prod.port", "prod.port", "shop.port" and
		// "port". Prefixes are lowercased but the key is not, so dictionary entries need lowercase
		// prefixes to match.
		if (flattenKeyValuePairs.containsKey(appEnvKey)) {
			return flattenKeyValuePairs.get(appEnvKey);
		}

		if (flattenKeyValuePairs.containsKey(envKey)) {
			return flattenKeyValuePairs.get(envKey);
		}

		if (flattenKeyValuePairs.containsKey(appKey)) {
			return flattenKeyValuePairs.get(appKey);
		}

		if (flattenKeyValuePairs.containsKey(key)) {
			return flattenKeyValuePairs.get(key);
		}

		return null;
	}

	protected Map<String, String> getAvailableDictionary(Deployment deployment) {
		Map<String, String> result = Maps.newHashMap();

		Environment env = deployment.getTarget();
		Set<Dictionary> membersOfType = env.getMembersOfType(Dictionary.class);
		// Set iteration order is not fixed, so when two dictionaries share a key, which value wins
		// after putAll overwrites is not predictable.
		for (Dictionary d : membersOfType) {
			result.putAll(KeyValuePair.toMap(d.getKeyValuePairs()));
		}

		return result;
	}

	private static Logger logger = Logger.getLogger(AutoFiller.class);
}
