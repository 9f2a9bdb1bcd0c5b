/*
 * Test provisioner with one optional string property and no default.
 */
package com.torrotro.deployit.test.ci

import com.torrotro.deployit.plugin.api.udm.{BaseProvisioner, Property}

class DummyProvisioner extends BaseProvisioner {

  @Property(required = false)
  var stringProperty: String = _

}
