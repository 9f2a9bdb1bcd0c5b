/*
 * An empty configuration item type, marked by its metadata as a root in the JCR tree.
 */
package com.torrotro.deployit.repository.internal;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

@Metadata(description = "A root in the JCR tree")
public class Root extends BaseConfigurationItem {
}
