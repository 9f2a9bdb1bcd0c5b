package com.torrotro.deployit.reflect;

/**
 * The type of a configuration item property
 */
public enum ConfigurationItemPropertyType {

    /**
     * UNSUPPORTED is assigned only to Sets whose element type is neither String nor Serializable.
     */
    BOOLEAN, INTEGER, STRING, ENUM, LIST_OF_OBJECTS, SET_OF_STRINGS, CI, SET_OF_CIS, UNSUPPORTED

}
