package com.torrotro.deployit.repository.core;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

/**
 * Marker interface describing configuration items that can have explicit security permissions set.
 */
public interface Securable extends ConfigurationItem {

    /**
     * Property name under which an item's explicit security permissions are kept.
     */
    public static final String SECURITY_PERMISSIONS_PROPERTY = "securityPermissions";

}
