package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployable;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployed;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployedContainer;
import com.torrotro.deployit.plugin.api.udm.Metadata;

/** Base of the deployeds nested in other deployeds. */
@Metadata(virtual = true, description = "A deployed nested in another deployed.")
public class BaseEmbeddedDeployed<D extends EmbeddedDeployable, C extends EmbeddedDeployedContainer>
        extends BaseDeployed<D, C> implements EmbeddedDeployed<D, C> {
}
