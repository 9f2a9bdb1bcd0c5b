package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

/** A control task of a type: a method that returns the steps to run on a configuration item. */
public interface MethodDescriptor {
    Descriptor getDeclaringDescriptor();

    String getName();

    String getLabel();

    String getDescription();

    <T> T invoke(ConfigurationItem item);
}
