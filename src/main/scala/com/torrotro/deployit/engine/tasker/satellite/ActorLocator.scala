package com.torrotro.deployit.engine.tasker.satellite

import akka.actor.{ActorSelection, ActorSystem}
import com.torrotro.deployit.plugin.satellite.SatelliteAddress
import com.torrotro.xlplatform.satellite.Satellite

/** Finds the actors of a satellite: those of its actor system "satellite", reached over Akka remoting at its address and protocol port. */
case class ActorLocator(satellite: Satellite) {
  def locate(path: String)(implicit system: ActorSystem): ActorSelection =
    system.actorSelection(s"akka://satellite@${SatelliteAddress(satellite)}$path")
}
