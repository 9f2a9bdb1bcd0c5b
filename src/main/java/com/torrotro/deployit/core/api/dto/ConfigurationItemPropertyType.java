/*
 * Names the kinds of value a configuration item property can hold.
 */
package com.torrotro.deployit.core.api.dto;

public enum ConfigurationItemPropertyType {
    BOOLEAN,
    INTEGER,
    STRING,
    ENUM,
    LIST_OF_OBJECTS,
    SET_OF_STRINGS,
    CI,
    SET_OF_CIS,
    UNSUPPORTED
}
