package com.torrotro.deployit.ci.security;

import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemRoot;

/**
 * The permissions that apply to a configuration item, referred to by label.
 */
@ConfigurationItem(root = ConfigurationItemRoot.CONFIGURATION, description = "A permission scheme")
public class PermissionScheme extends BaseConfigurationItem {
}
