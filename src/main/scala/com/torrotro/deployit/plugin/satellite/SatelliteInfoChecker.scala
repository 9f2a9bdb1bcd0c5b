package com.torrotro.deployit.plugin.satellite

import akka.actor.{Actor, ActorIdentity, ActorRef, ActorSelection, Identify, Props, ReceiveTimeout}
import com.torrotro.deployit.engine.api.dto.SatelliteInfo
import com.torrotro.xlplatform.settings.CommonSettings
import grizzled.slf4j.Logging

object SatelliteInfoChecker {
  /** Asks for the info of the satellite whose info actor the selection names. */
  case class Get(satellite: ActorSelection)

  def props(address: String): Props = Props(new SatelliteInfoChecker(address))
}

/**
 * Answers one Get with a SatelliteInfo: available when the satellite's info actor identifies itself. It stops after the answer,
 * or after the info timeout without one.
 */
class SatelliteInfoChecker(address: String) extends Actor with Logging {
  import SatelliteInfoChecker._

  override def receive: Receive = {
    case Get(satellite) =>
      satellite ! Identify(address)
      context.setReceiveTimeout(CommonSettings(context.system).satellite.infoTimeout.duration)
      context.become(identifying(sender()))
  }

  private def identifying(asker: ActorRef): Receive = {
    case ActorIdentity(_, ref) =>
      logger.debug(s"Satellite $address ${if (ref.isDefined) "answers" else "has no info actor"}")
      asker ! new SatelliteInfo(ref.isDefined)
      context.stop(self)
    case ReceiveTimeout => context.stop(self)
  }
}
