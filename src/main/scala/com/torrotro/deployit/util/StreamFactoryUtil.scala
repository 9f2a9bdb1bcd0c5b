/*
 * Chooses a StreamerFactory: one built from the held configuration when ConfigurationHolder has
 * one, otherwise the default mappings.
 */
package com.torrotro.deployit.util

import com.typesafe.config.ConfigFactory
import com.torrotro.xldeploy.packager.io.StreamerFactory
import com.torrotro.xlplatform.config.ConfigurationHolder

object StreamFactoryUtil {
  def fetchStreamFactory(): StreamerFactory = {
    if (ConfigurationHolder.get != null) {
      // Keys missing from the held configuration are read from the default reference
      // configuration.
      StreamerFactory.forConfig(ConfigurationHolder.get.withFallback(ConfigFactory.defaultReference()))
    } else {
      StreamerFactory.defaultMappings
    }
  }
}
