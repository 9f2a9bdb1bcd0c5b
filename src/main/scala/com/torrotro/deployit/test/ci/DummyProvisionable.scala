/*
 * Test configuration item with one optional string property that defaults to localhost.
 */
package com.torrotro.deployit.test.ci

import com.torrotro.deployit.plugin.api.udm.{BaseProvisionable, Property}

class DummyProvisionable extends BaseProvisionable {

  @Property(defaultValue = "localhost", required = false)
  var stringProperty: String = _

}
