/*
 * Reads system.conf once, on first use of the object, and exposes the websocket thread-pool
 * settings and the license warning threshold as typed values.
 */
package com.torrotro.deployit.core.config

import com.typesafe.config.ConfigFactory

object XldSystemConfig {

  val systemConfig = ConfigFactory.load("system.conf")

  object WebSocketConfig {
    /**
     * The trailing dot lets each key below append directly to this prefix.
     */
    val THREAD_POOL_CONFIG_PREFIX = "xl.deploy.websockets.threadpool."
    /**
     * A missing key or wrong type throws when this nested object first initializes.
     */
    val daemon: Boolean = systemConfig.getBoolean(THREAD_POOL_CONFIG_PREFIX + "daemon")
    val corePoolSize: Int = systemConfig.getInt(THREAD_POOL_CONFIG_PREFIX + "core-pool-size")
    val keepAliveSeconds: Int = systemConfig.getInt(THREAD_POOL_CONFIG_PREFIX + "keep-alive-seconds")
    val maxPoolSize: Int = systemConfig.getInt(THREAD_POOL_CONFIG_PREFIX + "max-pool-size")
    val queueCapacity: Int = systemConfig.getInt(THREAD_POOL_CONFIG_PREFIX + "queue-capacity")
  }

  object LicenseConfig {
    val daysToShowWarning: Int = systemConfig.getInt("xl.deploy.license.daysBeforeWarning")
  }
}
