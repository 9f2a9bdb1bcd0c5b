package com.torrotro.deployit.engine.spi.event;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import java.util.List;

/**
 * Published when configuration items were created in the repository.
 */
public class CisCreatedEvent extends CiBaseEvent {
    public CisCreatedEvent(List<ConfigurationItem> cis) {
        super("Created", cis);
    }
}
