/*
 * Declares a deployed type pairing a CoolDude deployable with a Cloud container.
 */
package com.torrotro.deployit.plugin.test.it;

import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;

public class CloudDeveloper extends BaseDeployed<CoolDude, Cloud> {
}
