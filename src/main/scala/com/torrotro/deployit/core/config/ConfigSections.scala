package com.torrotro.deployit.core.config

import java.util

import com.fasterxml.jackson.annotation.JsonProperty

import scala.beans.BeanProperty

// Sections of deploy.websockets, deploy.satellite, deploy.security, deploy.artifact, deploy.jmx and
// deploy.command-whitelist.

class MessageBroker

/** The pool that runs websocket work (deploy.websockets.threadpool). */
class ThreadPool {
  @BeanProperty var daemon: Boolean = true
  @JsonProperty("core-pool-size") @BeanProperty var corePoolSize: Int = 4
  @JsonProperty("keep-alive-seconds") @BeanProperty var keepAliveSeconds: Int = 60
  @JsonProperty("max-pool-size") @BeanProperty var maxPoolSize: Int = 16
  @JsonProperty("queue-capacity") @BeanProperty var queueCapacity: Int = 100
}

class SatelliteStreaming

class SatelliteTimeout

class Auth

class Resolver

class SSL

class Kamon

/** Command rules for every user. */
class AllUsers {
  @JsonProperty("allowed-commands") @BeanProperty var allowedCommands: util.List[String] = util.List.of()
  @JsonProperty("restricted-commands") @BeanProperty var restrictedCommands: util.List[String] = util.List.of()
}

/** Command rules for the users of one role. */
class Roles extends AllUsers {
  @JsonProperty("role-name") @BeanProperty var roleName: String = _
}
