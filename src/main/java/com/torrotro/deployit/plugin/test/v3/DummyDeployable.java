/*
 * Declares a deployable with an optional string map and an optional string list. Each starts as an
 * empty Guava collection, so both are non-null until replaced.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployable;

import java.util.List;
import java.util.Map;

public class DummyDeployable extends BaseDeployable {

	private String                       aStringProperty;

	@Property(required = false)
	private Map<String, String>			props		= Maps.newHashMap();

	@Property(required = false)
	private List<String>				listProps	= Lists.newArrayList();

	/**
	 * Returns the field itself, so changes made by callers alter this object's map.
	 */
	public Map<String, String> getProps() {
		return props;
	}

	public List<String> getListProps() {
		return listProps;
	}

}
