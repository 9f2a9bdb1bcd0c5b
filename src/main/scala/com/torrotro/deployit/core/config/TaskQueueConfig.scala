/*
 * Reads task queue names and backoff settings, then exposes either the in-process or the external
 * broker settings depending on the flag passed in.
 */
package com.torrotro.deployit.core.config

import com.typesafe.config.Config

import scala.language.reflectiveCalls

class TaskQueueConfig(config: Config, inProcessTaskEngine: Boolean) {

  val name: String = config.getString("name")
  val archiveQueueName: String = config.getString("archive-queue-name")
  val backoffTimeout: Long = config.getLong("backoff.timeout")
  val backoffAttempts: Int = config.getInt("backoff.attempts")

  /**
   * Both broker configs are lazy, so only the branch picked by queueConfig reads its keys; missing
   * external keys cause no error when the engine is in-process.
   */
  private lazy val inProcess = new InProcessConfig(config.getInt("in-process.maxDiskUsage"), config.getLong("in-process.shutdownTimeout"))
  private lazy val external = new ExternalConfig(config.getString("external.jms-driver-classname"), config.getString("external.jms-url"), config.getString("external.jms-username"), config.getString("external.jms-password"))

  lazy val queueConfig: TaskQueueBrokerConfig = if (inProcessTaskEngine) inProcess else external
}
