/*
 * Configuration item type that groups other items; it adds no members and carries metadata and an
 * icon, and Securable lets explicit security permissions be set on it.
 */
package com.torrotro.deployit.repository.core;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.TypeIcon;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

@Metadata(
        description = "A Group of configuration items"
)
@TypeIcon("icons/types/core.Directory.svg")
public class Directory extends BaseConfigurationItem implements Securable {
}
