package com.torrotro.deployit.reflect;

import java.io.Serializable;

/**
 * A Configuration Item Proxy encapsulates a {@link Serializable} object that represents that actual Configuration
 * Item.
 *
 */
public interface ConfigurationItemProxy {

    /**
     * Property descriptors read and write fields on this object rather than on the proxy.
     */
    Serializable getBackingObject();
}
