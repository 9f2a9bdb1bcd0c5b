package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/** An application; its versions are its children. */
@Metadata(root = Metadata.ConfigurationItemRoot.APPLICATIONS, description = "An application.")
public class Application extends BaseConfigurationItem {
}
