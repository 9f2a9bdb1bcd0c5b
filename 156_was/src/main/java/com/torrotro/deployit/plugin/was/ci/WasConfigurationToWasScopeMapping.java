/*
 * Declares a configuration item that maps a middleware resource onto a WAS scope, taking all its
 * behaviour from the source-property-overriding mapping base.
 */
package com.torrotro.deployit.plugin.was.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ci.MiddlewareResource;
import com.torrotro.deployit.ci.mapping.SourcePropertyOverridingMapping;

@ConfigurationItem
public class WasConfigurationToWasScopeMapping extends
		SourcePropertyOverridingMapping<MiddlewareResource, WasScope> {

	public WasConfigurationToWasScopeMapping() {
	}

	public WasConfigurationToWasScopeMapping(MiddlewareResource wasResource,
			WasScope scope) {
		super(wasResource, scope);
	}

}
