package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.base.BaseContainer;

/** Base of the containers that provision infrastructure. */
@Metadata(virtual = true, root = Metadata.ConfigurationItemRoot.INFRASTRUCTURE)
public class BaseProvisioner extends BaseContainer {
}
