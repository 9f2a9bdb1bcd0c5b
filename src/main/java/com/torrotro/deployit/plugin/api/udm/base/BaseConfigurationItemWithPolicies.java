package com.torrotro.deployit.plugin.api.udm.base;

/** Base of configuration items that policies (e.g. periodic jobs) run on, such as the Stitch sources. */
public abstract class BaseConfigurationItemWithPolicies extends BaseConfigurationItem {
}
