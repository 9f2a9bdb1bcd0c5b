package com.torrotro.deployit.engine.api.dto;

import com.torrotro.deployit.plugin.api.reflect.Type;

/**
 * A configuration item id with the id of the item it refers to (e.g. the version a deployed
 * application runs).
 */
public class ConfigurationItemIdAndReferenceId extends ConfigurationItemId {
    private String referenceId;

    public ConfigurationItemIdAndReferenceId() {
    }

    public ConfigurationItemIdAndReferenceId(String id, Type type, String referenceId) {
        super(id, type);
        this.referenceId = referenceId;
    }

    public String getReferenceId() {
        return referenceId;
    }
}
