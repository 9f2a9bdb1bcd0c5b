package com.torrotro.deployit.plugin.test.yak.ci;

import com.torrotro.deployit.plugin.api.udm.base.BaseDeployableArtifact;

/** A yak artifact whose deployed (DeployedYakRule) gets its steps from rules only. */
public class YakRuleDeployable extends BaseDeployableArtifact {
}
