package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Metadata;

/** Base of the deployable classes. */
@Metadata(virtual = true, description = "A deployable.")
public class BaseDeployable extends BaseConfigurationItem implements Deployable {
}
