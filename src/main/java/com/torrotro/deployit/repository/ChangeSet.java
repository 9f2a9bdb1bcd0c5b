/*
 * Collects CIs to create and update, ids to delete and renames, through adders that return this so
 * calls can be chained. The getters hand out the live collections, so changes made by callers
 * alter the change set.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Changes the repository applies together, in one transaction: creates, then updates, then
 * renames, then deletes.
 */
public class ChangeSet {
    /**
     * The three lists can be swapped through their setters, but the renames map is final and is
     * filled only by rename.
     */
    private List<ConfigurationItem> createCis = new ArrayList<>();
    private List<ConfigurationItem> updateCis = new ArrayList<>();
    private List<String> deleteCiIds = new ArrayList<>();
    /**
     * A LinkedHashMap keeps renames in call order, and renaming the same oldId again overwrites
     * the earlier new name.
     */
    private final Map<String, String> renames = new LinkedHashMap<>();

    public ChangeSet create(ConfigurationItem... cis) { createCis.addAll(Arrays.asList(cis)); return this; }
    public ChangeSet update(ConfigurationItem... cis) { updateCis.addAll(Arrays.asList(cis)); return this; }
    /**
     * Only the id is recorded, read from the CI at call time.
     */
    public ChangeSet delete(ConfigurationItem ci) { return delete(ci.getId()); }
    public ChangeSet delete(String id) { deleteCiIds.add(id); return this; }
    /** Gives the CI oldId the name newName under the same parent. */
    public ChangeSet rename(String oldId, String newName) { renames.put(oldId, newName); return this; }

    public List<ConfigurationItem> getCreateCis() { return createCis; }
    public void setCreateCis(List<ConfigurationItem> createCis) { this.createCis = createCis; }
    public List<ConfigurationItem> getUpdateCis() { return updateCis; }
    public void setUpdateCis(List<ConfigurationItem> updateCis) { this.updateCis = updateCis; }
    public List<String> getDeleteCiIds() { return deleteCiIds; }
    public void setDeleteCiIds(List<String> deleteCiIds) { this.deleteCiIds = deleteCiIds; }
    public Map<String, String> getRenames() { return renames; }
}
