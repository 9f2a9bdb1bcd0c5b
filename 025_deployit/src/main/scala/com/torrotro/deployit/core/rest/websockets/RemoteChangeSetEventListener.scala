package com.torrotro.deployit.core.rest.websockets

import akka.actor.{Actor, Props}
import com.torrotro.deployit.core.events.ChangeSetEvent
import com.torrotro.deployit.event.EventBusHolder

/**
  * This is a adapter between the event bus in the websocket subsystem and the existing event pub/sub model in xl core
  */
class RemoteChangeSetEventListener extends Actor {
  override def receive: Receive = {
    // Only ChangeSetEvent messages are republished; any other message goes to Akka's unhandled
    // handling.
    case changeSetEvent: ChangeSetEvent => EventBusHolder.publish(changeSetEvent)
  }
}

object RemoteChangeSetEventListener {

  def props() = Props(new RemoteChangeSetEventListener)

  val name = "remote-changesetevent-listener"
}
