/*
 * Per-type renderer contract: the type it handles, and how an item becomes Deployfile text.
 */
package com.torrotro.deployit.deployfile.export

import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem

trait DeployfileRenderer {
  def getType(): Type
  def render(ci: ConfigurationItem): String
}
