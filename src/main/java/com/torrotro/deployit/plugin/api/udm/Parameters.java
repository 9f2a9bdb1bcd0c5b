package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/** Base of the types that hold the parameters of a control task. */
@Metadata(virtual = true)
public class Parameters extends BaseConfigurationItem {
}
