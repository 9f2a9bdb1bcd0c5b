package com.torrotro.deployit.plugin.api.udm;

/** Something a package holds that can be deployed to a container. */
public interface Deployable extends ConfigurationItem {
}
