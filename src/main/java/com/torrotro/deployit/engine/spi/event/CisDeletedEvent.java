package com.torrotro.deployit.engine.spi.event;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import java.util.List;

/**
 * Published when configuration items were deleted in the repository.
 */
public class CisDeletedEvent extends CiBaseEvent {
    public CisDeletedEvent(List<ConfigurationItem> cis) {
        super("Deleted", cis);
    }
}
