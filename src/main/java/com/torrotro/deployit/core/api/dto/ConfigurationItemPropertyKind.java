/*
 * Kinds a configuration item property can take, with UNSUPPORTED covering anything outside the
 * listed ones.
 */
package com.torrotro.deployit.core.api.dto;

public enum ConfigurationItemPropertyKind {
    BOOLEAN,
    INTEGER,
    STRING,
    ENUM,
    LIST_OF_CI,
    LIST_OF_STRING,
    SET_OF_STRING,
    CI,
    SET_OF_CI,
    MAP_STRING_STRING,
    UNSUPPORTED
}
