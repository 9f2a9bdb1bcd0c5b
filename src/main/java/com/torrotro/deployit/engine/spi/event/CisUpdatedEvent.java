package com.torrotro.deployit.engine.spi.event;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import java.util.List;

/**
 * Published when configuration items were updated in the repository.
 */
public class CisUpdatedEvent extends CiBaseEvent {
    public CisUpdatedEvent(List<ConfigurationItem> cis) {
        super("Updated", cis);
    }
}
