package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/** A template from which configuration items are created. */
@Metadata(virtual = true, root = Metadata.ConfigurationItemRoot.CONFIGURATION)
public class Template extends BaseConfigurationItem {
}
