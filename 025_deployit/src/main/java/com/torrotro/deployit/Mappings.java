/*
 * Holds configuration-item entities split into valid and invalid lists. Both lists start empty and
 * mutable, the getters return the lists themselves so callers can add to them, and the setters
 * replace them outright.
 */
package com.torrotro.deployit;

import com.google.common.collect.Lists;
import com.torrotro.deployit.repository.ConfigurationItemEntity;

import java.util.List;

public class Mappings {
    private List<ConfigurationItemEntity> validMappings = Lists.newArrayList();
    private List<ConfigurationItemEntity> invalidMappings = Lists.newArrayList();

    public List<ConfigurationItemEntity> getValidMappings() {
        return validMappings;
    }

    public void setValidMappings(List<ConfigurationItemEntity> validMappings) {
        this.validMappings = validMappings;
    }

    public List<ConfigurationItemEntity> getInvalidMappings() {
        return invalidMappings;
    }

    public void setInvalidMappings(List<ConfigurationItemEntity> invalidMappings) {
        this.invalidMappings = invalidMappings;
    }
}
