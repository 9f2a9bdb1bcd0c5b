package com.torrotro.deployit.tasksystem

import akka.actor.ActorSystem
import com.typesafe.config.{Config, ConfigFactory}

/**
 * The actor system of the task system. Tasks run in the server's own process unless
 * xl.task.in-process-worker is false; only then do external workers connect to its remoting address.
 */
object TaskActorSystem {
  private val defaults = ConfigFactory.parseString(
    """xl.task.in-process-worker = true
      |deploy.task.in-process-worker = ${xl.task.in-process-worker}""".stripMargin)

  /** The given config with the task system's defaults and Akka's reference settings beneath it. */
  def loadConfig(config: Config): Config = config.withFallback(defaults).withFallback(ConfigFactory.defaultReference()).resolve()

  private lazy val system = ActorSystem("task-sys", loadConfig(ConfigFactory.load()))

  def actorSystem(): ActorSystem = system
}
