package com.torrotro.deployit.ci;

import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.ConfigurationItem;

/**
 * A root object of the JCR tree.
 */
@ConfigurationItem(description="A root in the JCR tree")
public class Root extends BaseConfigurationItem {

}
