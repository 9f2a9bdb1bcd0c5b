package com.torrotro.deployit.plugin.was.deployable;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployable;

/**
 * Base class for all WebSphere-specific deployable configuration items.
 *
 */
@Metadata(virtual = true, description = "Base class for all deployable configuration items.")
public class Deployable extends BaseDeployable {
}
