package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Parameters;

/** A control task of a type: a method that returns the steps to run on a configuration item. */
public interface MethodDescriptor {
    Descriptor getDeclaringDescriptor();

    String getName();

    String getLabel();

    String getDescription();

    <T> T invoke(ConfigurationItem item);

    /** The type of the Parameters the task takes, null when it takes none. */
    default Type getParameterObjectType() {
        return null;
    }

    default <T> T invoke(ConfigurationItem item, Parameters parameters) {
        return invoke(item);
    }
}
