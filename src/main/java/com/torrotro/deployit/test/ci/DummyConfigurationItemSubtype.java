/*
 * A subtype of DummyConfigurationItem that inherits all of its properties and adds none, under the
 * same infrastructure root.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot;

@Metadata(root = ConfigurationItemRoot.INFRASTRUCTURE)
public class DummyConfigurationItemSubtype extends DummyConfigurationItem {

}
