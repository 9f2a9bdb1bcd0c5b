/*
 * Declares a non-virtual deployed artifact type binding CobolSource artifacts to Mainframe
 * containers, adding no members.
 */
package com.torrotro.deployit.plugin.test.it;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployedArtifact;

@Metadata(virtual = false)
public class CobolApplication extends BaseDeployedArtifact<CobolSource, Mainframe> {
}
