package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.base.BaseDeployable;

/** A deployable that specifies a container to create. */
@Metadata(virtual = true)
public class DeployableContainer extends BaseDeployable {
}
