/*
 * Concrete extensible deployed for resources that accepts any deployable on any WebSphere
 * container. It inherits all lifecycle planning unchanged, and its metadata marks it virtual.
 */
package com.torrotro.deployit.plugin.was.deployed;

import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.was.container.WasContainer;

@Metadata(virtual = true, description = "Base class for all extensible deployed resource configuration items.")
public class ExtensibleDeployedResource extends ExtensibleDeployed<Deployable, WasContainer> {
}
