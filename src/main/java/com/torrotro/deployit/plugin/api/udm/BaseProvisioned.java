package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;

/** Base of the deployeds of provisionables: the ordinal tells the copies of one provisionable apart. */
@Metadata(virtual = true)
public class BaseProvisioned<D extends Provisionable, C extends Container> extends BaseDeployed<D, C> {
    @Property(required = false, hidden = true, defaultValue = "1", description = "The number of this copy, from 1.")
    private int ordinal;

    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }
}
