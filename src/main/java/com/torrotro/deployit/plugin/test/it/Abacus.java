/*
 * Declares a bare container type whose metadata places it under the infrastructure root.
 */
package com.torrotro.deployit.plugin.test.it;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseContainer;

@Metadata(root = Metadata.ConfigurationItemRoot.INFRASTRUCTURE)
public class Abacus extends BaseContainer {
}
