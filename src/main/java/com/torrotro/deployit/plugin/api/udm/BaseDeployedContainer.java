package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;

/** Base of the deployeds that are containers themselves: other deployeds can be deployed to them. */
@Metadata(virtual = true)
public class BaseDeployedContainer extends BaseDeployed<Deployable, Container> implements Container {
}
