/*
 * Reads one database connection pool's settings from a config section, reading every key eagerly,
 * so a missing or mistyped key throws when the object is built.
 */
package com.torrotro.deployit.core.config

import java.util.concurrent.TimeUnit

import com.typesafe.config.Config

import scala.collection.JavaConverters._
import XldConfig._

import scala.language.reflectiveCalls

class DatabaseConfig(config: Config) {
  val driverClassname = config.getString("db-driver-classname")
  val url = config.getString("db-url")
  val username = config.getString("db-username")
  val password = config.getString("db-password")
  val maxPoolSize = config.getInt("max-pool-size")
  /**
   * Durations are converted to a millisecond Long, so a value such as "30s" is stored as 30000;
   * the other three duration fields work the same way.
   */
  val maxLifetime = config.getDuration("max-life-time", TimeUnit.MILLISECONDS)
  val idleTimeout = config.getDuration("idle-timeout", TimeUnit.MILLISECONDS)
  val minimumIdle = config.getInt("minimum-idle")
  val connectionTimeout = config.getDuration("connection-timeout", TimeUnit.MILLISECONDS)
  val leakDetectionThreshold = config.getDuration("leak-detection-threshold", TimeUnit.MILLISECONDS)
}
