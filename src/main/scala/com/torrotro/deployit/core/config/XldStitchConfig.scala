package com.torrotro.deployit.core.config

import com.typesafe.config.Config

/**
 * Null config is allowed; hasPath stops getBoolean throwing on a missing key.
 */
class XldStitchConfig(config: Config) {
  // Disabled when there is no config or it does not set "enabled"
  val enabled = Option(config).exists(c => c.hasPath("enabled") && c.getBoolean("enabled"))
}
