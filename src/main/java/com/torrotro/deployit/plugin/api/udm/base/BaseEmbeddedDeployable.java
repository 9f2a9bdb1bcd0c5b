package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployable;
import com.torrotro.deployit.plugin.api.udm.Metadata;

/** Base of the deployables nested in other deployables. */
@Metadata(virtual = true, description = "A deployable nested in another deployable.")
public class BaseEmbeddedDeployable extends BaseConfigurationItem implements EmbeddedDeployable {
}
