package com.torrotro.deployit.plugin.was.container;

import com.torrotro.deployit.plugin.api.udm.Container;

/** A WebSphere container that custom properties can be set on. */
public interface WasCustomPropertyContainer extends Container {
}
