package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.base.BaseContainer;

/** Base of the containers that a provisioning deployment creates. */
@Metadata(virtual = true, root = Metadata.ConfigurationItemRoot.INFRASTRUCTURE)
public class BaseProvisionedContainer extends BaseContainer {
}
