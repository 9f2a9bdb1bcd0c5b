// Stands in for the maker's satellite library: the satellite (remote worker) item a host may name, on which its steps run.
package com.torrotro.xlplatform.satellite;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

@Metadata(root = Metadata.ConfigurationItemRoot.INFRASTRUCTURE, description = "Satellite that runs the steps of the hosts that name it")
public class Satellite extends BaseConfigurationItem {
    @Property(description = "Host name or IP address of the satellite")
    private String address;
    @Property(description = "Port the satellite's protocol listens on")
    private int protocolPort;

    public String getAddress() { return address; }

    public int getProtocolPort() { return protocolPort; }
}
