package com.torrotro.deployit.plugin.wls.ci;

import com.torrotro.deployit.BaseConfigurationItem;

/**
 * Base class for WebLogic resource configuration items.
 */
public abstract class WlsResource extends BaseConfigurationItem {

    /**
     * Abstract, so only concrete WebLogic resource subclasses are ever instantiated.
     */
    public WlsResource() {
        super();
    }

}
