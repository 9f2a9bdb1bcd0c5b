/*
 * Pairs a Conjur policy path with the server it belongs to, so dictionaries and lookup providers
 * reach both through one item.
 */
package com.torrotro.deployit.plugins.cyberark.conjur

import com.torrotro.deployit.plugin.api.udm._
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem

import scala.beans.BeanProperty

@Metadata(
  description = "A policy path of Cyberak Conjur Server. Used to prefix variable paths."
)
@TypeIcon("icons/types/mail.SmtpServer.svg")
class Policy extends BaseConfigurationItem {

  @Property(
    required = false,
    label = "Path",
    description = "Policy path"
  )
  @BeanProperty
  var path: String = _

  @Property(
    asContainment = true
  )
  /**
   * Marked as containment, so the server is held inside this policy item.
   */
  @BeanProperty
  var conjurServer: Server = _
}
