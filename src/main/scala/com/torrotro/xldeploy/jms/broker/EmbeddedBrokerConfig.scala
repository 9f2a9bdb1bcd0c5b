package com.torrotro.xldeploy.jms.broker

import java.util.UUID

/**
 * Where the embedded Artemis broker of the in-process task queue listens: inside this JVM only. The
 * credentials are made afresh for each server run, as nothing outside the process connects.
 */
object EmbeddedBrokerConfig {
  val address = "vm://0"
  val username = "xld-task-queue"
  val password: String = UUID.randomUUID().toString
}
