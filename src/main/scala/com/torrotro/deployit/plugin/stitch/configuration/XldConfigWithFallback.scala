/*
 * Exposes one Config bean: dynamically loaded xl-deploy.conf, with any missing key resolved from
 * reference.conf on the class loader, because withFallback lets the first config win.
 */
package com.torrotro.deployit.plugin.stitch.configuration

import java.io.File

import com.typesafe.config.{Config, ConfigFactory}
import com.torrotro.xlplatform.config.ConfigLoader
import org.springframework.stereotype.Component

@Component
class XldConfigWithFallback {
  private val fallbackFile = new File(getClass.getClassLoader.getResource("reference.conf").getFile)
  val xldConfig: Config = ConfigLoader.loadWithDynamic("xl-deploy.conf").withFallback(ConfigFactory.parseResources(getClass.getClassLoader, "reference.conf"))
}
