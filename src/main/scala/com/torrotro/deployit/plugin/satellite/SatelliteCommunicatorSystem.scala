package com.torrotro.deployit.plugin.satellite

import akka.actor.ActorSystem
import com.typesafe.config.ConfigFactory

/**
 * The actor system through which the server talks to its satellites: Akka remoting with the settings of
 * xl.satellite.communicator.akka (reference.conf; by default any free port) over the server's configuration.
 */
object SatelliteCommunicatorSystem {
  lazy val actorSystem: ActorSystem = {
    val config = ConfigFactory.load()
    ActorSystem("satellite-communicator", config.getConfig("xl.satellite.communicator").withFallback(config))
  }
}
