package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Metadata;

/** Base of the container classes. */
@Metadata(virtual = true, root = Metadata.ConfigurationItemRoot.INFRASTRUCTURE, description = "A container.")
public class BaseContainer extends BaseConfigurationItem implements Container {
}
