/*
 * Pairs an optional path prefix with the Conjur server it contains; dictionaries and lookup
 * providers pass both along on each secret read.
 */
package com.torrotro.deployit.plugins.cyberark.conjur

import com.torrotro.deployit.plugin.api.udm._
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem

import scala.beans.BeanProperty

@Metadata(description = "A policy path of Cyberak Conjur Server. Used to prefix variable paths.")
@TypeIcon("icons/types/mail.SmtpServer.svg")
class ConjurPolicy extends BaseConfigurationItem {
  @Property(label = "Path", description = "Policy path", required = false)
  @BeanProperty
  var path: String = _

  @Property(asContainment = true)
  @BeanProperty
  var conjurServer: ConjurServer = _

}
