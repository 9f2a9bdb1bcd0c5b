/*
 * A deployed artifact of a yak rule deployable on a yak server, adding no members.
 */
package com.torrotro.deployit.plugin.test.yak.ci;

import com.torrotro.deployit.plugin.api.udm.base.BaseDeployedArtifact;

public class DeployedYakRule extends BaseDeployedArtifact<YakRuleDeployable,YakServer> {

}
