package com.torrotro.deployit.plugin.api.udm;

/** Middleware or a host that deployeds are deployed to. */
public interface Container extends ConfigurationItem {
}
