/*
 * Securable configuration item type that adds no members; its metadata describes it as a root in
 * the JCR tree.
 */
package com.torrotro.deployit.repository.internal;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.repository.core.Securable;

@Metadata(
        description = "A root in the JCR tree"
)
public class Root extends BaseConfigurationItem implements Securable {
}
