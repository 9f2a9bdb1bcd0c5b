package com.torrotro.deployit.ci;

import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemRoot;

/**
 * An application. Each version of the application is a separate package.
 *
 */
@ConfigurationItem(description = "An application. Each version of the application is a separate package.",
		category = "applications",
		root = ConfigurationItemRoot.APPLICATIONS)
public class Application extends BaseConfigurationItem {
}
