package com.torrotro.deployit.ci.mapping;

import com.torrotro.deployit.ConfigurationItemProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A key and its value, e.g. a placeholder of a configuration file or an entry of a dictionary.
 */
public class KeyValuePair implements Serializable {

	@ConfigurationItemProperty
	private String key;

	@ConfigurationItemProperty
	private String value;

	public KeyValuePair() {
	}

	public KeyValuePair(String key, String value) {
		this.key = key;
		this.value = value;
	}

	/** A later pair overrides an earlier one with the same key; a null list gives an empty map. */
	public static Map<String, String> toMap(List<KeyValuePair> pairs) {
		Map<String, String> map = new HashMap<String, String>();
		if (pairs != null)
			for (KeyValuePair each : pairs)
				map.put(each.key, each.value);
		return map;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof KeyValuePair && String.valueOf(key).equals(String.valueOf(((KeyValuePair) o).key)) && String.valueOf(value).equals(String.valueOf(((KeyValuePair) o).value));
	}

	@Override
	public int hashCode() {
		return String.valueOf(key).hashCode();
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
