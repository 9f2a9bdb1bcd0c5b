/*
 * Shared base of the created, updated and deleted item events: each subclass passes its action
 * word, and the items stay available to listeners.
 */
package com.torrotro.deployit.engine.spi.event;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Audit event in the "repository" category about configuration items that were changed.
 */
public abstract class CiBaseEvent extends AuditableDeployitEvent {
    private final List<ConfigurationItem> cis;

    protected CiBaseEvent(String action, List<ConfigurationItem> cis) {
        // Builds the message from the action and the item ids, e.g. "Created" with ids a and b
        // gives "Created CIs [a, b]"; a null list throws NullPointerException here.
        super("repository", String.format("%s CIs %s", action, cis.stream().map(ConfigurationItem::getId).collect(Collectors.toList())));
        this.cis = cis;
    }

    public List<ConfigurationItem> getCis() {
        return cis;
    }
}
