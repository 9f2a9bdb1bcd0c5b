/*
 * Contract for reading a configuration item as it stood at a given revision string, and for
 * listing its ConfigurationItemRevision entries by item id.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

public interface HistoryService {

    public static final String CURRENT_REVISION = "current";

    <T extends ConfigurationItem> T readRevision(String itemId, String revision);

    List<ConfigurationItemRevision> getVersionRevisions(String itemId);

}
