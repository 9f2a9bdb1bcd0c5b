package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.base.BaseDeployable;

/** Base of the deployables that provision infrastructure. */
@Metadata(virtual = true)
public class BaseProvisionable extends BaseDeployable {
}
