package com.torrotro.deployit.plugin.wls.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ci.mapping.SourcePropertyOverridingMapping;

import java.io.Serializable;

/**
 * Maps a WebLogic resource onto a target, allowing properties of the source to be overridden.
 */
@ConfigurationItem
public class WlsResourceMapping extends SourcePropertyOverridingMapping {

    public WlsResourceMapping() {
    }

    public WlsResourceMapping(WlsResource wlsResource, Serializable targetObject) {
        super(wlsResource, targetObject);
    }

    @Override
    public WlsResource getSource() {
        // The cast assumes a WlsResource source, as the typed constructor ensures; any other
        // source type throws ClassCastException.
        return (WlsResource) super.getSource();
    }
}
