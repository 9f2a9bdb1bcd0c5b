/*
 * An infrastructure-rooted test item with one public int property, marked transient, whose
 * annotation gives the default value 26 as a string.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import static com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.INFRASTRUCTURE;

@Metadata(root = INFRASTRUCTURE)
public class DummyConfigurationItemWithTransientProperties extends BaseConfigurationItem {

    @Property(isTransient = true, defaultValue = "26")
    public int secretValue;

}
