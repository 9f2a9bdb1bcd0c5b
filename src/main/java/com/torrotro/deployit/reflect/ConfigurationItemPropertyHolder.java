package com.torrotro.deployit.reflect;

/**
 * An object that has {@link ConfigurationItemPropertyDescriptor}s. 
 *
 */
public interface ConfigurationItemPropertyHolder {

    /**
     * The implementation in ConfigurationItemPropertyDescriptor may return null.
     */
    ConfigurationItemPropertyDescriptor[] getPropertyDescriptors();
    
    /**
     * The implementation in ConfigurationItemPropertyDescriptor returns null when no property has
     * this name.
     */
    ConfigurationItemPropertyDescriptor getPropertyDescriptor(String propertyName);
}
