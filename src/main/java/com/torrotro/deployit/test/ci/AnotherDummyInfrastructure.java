/*
 * An infrastructure-rooted test item with no properties, used as the parent type by
 * AnotherDummyInfrastructureChild and extended by AnotherDummyInfrastructureSubClass.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import static com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.INFRASTRUCTURE;

@Metadata(root = INFRASTRUCTURE)
public class AnotherDummyInfrastructure extends BaseConfigurationItem {

}
