/*
 * Supplies the type descriptor for a given configuration item instance.
 */
package com.torrotro.deployit.reflect;

import java.io.Serializable;

public interface ConfigurationItemDescriptorFactoryHelper {

    ConfigurationItemDescriptor getDescriptor(Serializable ci);

}
