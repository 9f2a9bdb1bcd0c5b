package com.torrotro.deployit;

import java.util.Map;

/**
 * Interface used to indicate whether a configuration item is discoverable.
 *
 */
public interface Discoverable<T> {

	/**
	 * Return self if fully discovered
	 * Return different id if another ci should be created in place of this configuration item and we should not add this CI into deployables list
	 *
	 * @param params discovered parameters
	 * @return if this CI is discovered correctly, return itself
	 */
	T discover(Map<String, Object> params, ChangePlan changePlan);

    /**
     * Return self if there is children info, no discovery is done.
     * Disappear if children info is discovered and all child properties are fulfilled.
     *
     * @param params discovered parameters
     * @return self if this CI is missing childrenInfo
     */
    T discoverChildrenInfo(Map<String, Object> params, ChangePlan changePlan);

}
