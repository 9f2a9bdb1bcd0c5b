/*
 * Contract for a renderer bound to one Type that turns a configuration item into DSL text.
 */
package com.torrotro.deployit.dsl.export

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.plugin.api.reflect.Type

trait DslRenderer {
  def getType(): Type

  def render(ci: ConfigurationItem): String
}
