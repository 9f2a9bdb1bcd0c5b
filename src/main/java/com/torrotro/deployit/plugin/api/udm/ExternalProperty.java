package com.torrotro.deployit.plugin.api.udm;

import java.io.Serializable;

/** A property value that an external value provider (e.g. a vault) resolves; a CI holds them by property name (BaseConfigurationItem.get$externalProperties). */
public interface ExternalProperty extends Serializable {
}
