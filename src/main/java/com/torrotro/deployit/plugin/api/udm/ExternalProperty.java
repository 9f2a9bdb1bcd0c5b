package com.torrotro.deployit.plugin.api.udm;

/** A property value that an external value provider (e.g. a vault) resolves when it is read. */
public interface ExternalProperty {
}
