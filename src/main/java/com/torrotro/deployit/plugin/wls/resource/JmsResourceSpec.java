/*
 * Declares a virtual deployable type with no members of its own, used as the common base for JMS
 * resource types.
 */
package com.torrotro.deployit.plugin.wls.resource;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployable;

@Metadata(virtual = true,
          description = "Base deployable type for all JMS related resources"
         )
public class JmsResourceSpec extends BaseDeployable {
}
