// Stand-in for com.torrotro.ascode.yaml.model.CiSpecSupport of the maker's as-code library: a spec of CIs, by id.
package com.torrotro.ascode.yaml.model

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem

trait CiSpecSupport {
  val ciMap: Map[String, ConfigurationItem]
}
