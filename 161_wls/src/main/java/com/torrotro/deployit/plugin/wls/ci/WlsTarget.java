package com.torrotro.deployit.plugin.wls.ci;

import com.torrotro.deployit.BaseConfigurationItem;

/**
 * Subclasses must return a non-null domain from getDomain. Both version checks below call it
 * directly and would throw NullPointerException on null.
 */
public abstract class WlsTarget extends BaseConfigurationItem {

    abstract public WlsDomain getDomain();
    abstract public String getName();
    abstract public String getTargetObjectName();

    /**
     * determine if the wls domain linked to is or no running on a Weblogic 8 use this method only to find out if an
     * instruction is adapted to this version
     *
     * @return true is running on version 8, false if not
     */
    public boolean isRunningVersion8() {
        return getDomain().isRunningVersion8();
    }
    
    public boolean isRunningVersionGreaterThan9() {
        return getDomain().isRunningVersionGreaterThan9();
    }
    
}
