// Stands in for the maker's satellite library: the satellite (remote worker) item a host may name, on which its steps run.
package com.torrotro.xlplatform.satellite;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

public class Satellite extends BaseConfigurationItem {
}
