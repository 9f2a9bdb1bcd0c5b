package com.torrotro.deployit.core.ordering;

import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;

import java.util.Comparator;

/** Orders query results by id, so a directory's items follow it in name order. */
public class ConfigurationItemIdComparator implements Comparator<ConfigurationItemId> {
    @Override
    public int compare(ConfigurationItemId a, ConfigurationItemId b) {
        return a.getId().compareTo(b.getId());
    }
}
