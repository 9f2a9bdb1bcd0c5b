/*
 * A deployable with no members of its own beyond the base deployable.
 */
package com.torrotro.deployit.plugin.test.yak.ci;

import com.torrotro.deployit.plugin.api.udm.base.BaseDeployable;

public class DeployableContainerSpec extends BaseDeployable {

}
