/*
 * Defines a virtual, unversioned configuration item for feature settings. Its id comes from its
 * type under a fixed base path.
 */
package com.torrotro.deployit.core.api.dto.settings

import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot
import com.torrotro.deployit.plugin.api.udm.Metadata
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem

@Metadata(root = ConfigurationItemRoot.CONFIGURATION, `virtual` = true, versioned = false)
class FeatureSettings extends BaseConfigurationItem {
  /**
   * Reads getType, so the type must already be set. For example, a type that prints as a.B gives
   * the id Configuration/features/a.B.
   */
  def generateId() {
    setId( FeatureSettings.BASE_FEATURE_ID + getType.toString)
  }
}

object FeatureSettings {
  val BASE_FEATURE_ID: String = "Configuration/features/"
}
