package com.torrotro.xltest.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.HashSet;
import java.util.Set;

/** An event handler configured in the repository; it records the stores it persisted events in. */
@Metadata(description = "Event processor", virtual = true)
public abstract class EventProcessor extends BaseConfigurationItem implements EventHandler {
    protected transient Set<Store> usedStores = new HashSet<>();

    public Set<Store> getUsedStores() {
        return usedStores;
    }

    public void resetUsedStores() {
        usedStores = new HashSet<>();
    }
}
