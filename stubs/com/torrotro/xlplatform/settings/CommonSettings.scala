// Stands in for the maker's platform settings: the satellite timeouts of the configuration (xl.satellite.timeout.info, 10 seconds unless set).
package com.torrotro.xlplatform.settings

import java.util.concurrent.TimeUnit

import akka.actor.ActorSystem
import akka.util.Timeout
import com.typesafe.config.{Config, ConfigFactory}

class CommonSettings(config: Config) {
  private val settings = config.withFallback(ConfigFactory.parseString("xl.satellite.timeout.info = 10 seconds"))

  object satellite {
    val infoTimeout: Timeout = Timeout(settings.getDuration("xl.satellite.timeout.info").toMillis, TimeUnit.MILLISECONDS)
  }
}

object CommonSettings {
  def apply(system: ActorSystem): CommonSettings = new CommonSettings(system.settings.config)
}
