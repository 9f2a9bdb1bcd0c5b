/*
 * A container type that exposes a PythonManagingContainer through one getter.
 */
package com.torrotro.deployit.plugin.python;

import com.torrotro.deployit.plugin.api.udm.Container;

/**
 * Container that provides a PythonManagingContainer.
 */
public interface PythonManagedContainer extends Container {
    PythonManagingContainer getManagingContainer();
}
