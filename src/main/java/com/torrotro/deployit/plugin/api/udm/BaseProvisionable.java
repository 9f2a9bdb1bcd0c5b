package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.base.BaseDeployable;

/** Base of the deployables that provision infrastructure; each is deployed cardinality times. */
@Metadata(virtual = true)
public class BaseProvisionable extends BaseDeployable implements Provisionable {
    @Property(required = false, defaultValue = "1", description = "How many deployeds to create; may be a placeholder.")
    private String cardinality;

    public String getCardinality() {
        return cardinality;
    }
}
