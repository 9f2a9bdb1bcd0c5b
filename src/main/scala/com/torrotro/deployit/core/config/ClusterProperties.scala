/*
 * Holds cluster settings that Spring binds from properties under the deploy.cluster prefix into a
 * tree of mutable beans, each field starting at a default. The root reaches membership heartbeat,
 * TTL and JDBC pool settings, plus an Akka section whose nesting (actor, remote.artery.canonical,
 * cluster) mirrors Akka config paths. The JsonProperty names give each field its hyphenated key
 * when the tree is written with Jackson.
 */
package com.torrotro.deployit.core.config

import java.util

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Configuration
import com.fasterxml.jackson.annotation.{JsonInclude, JsonProperty}
import scala.beans.BeanProperty

/*
  Akka Cluster config
 */
@Configuration
@ConfigurationProperties(prefix = "deploy.cluster")
class ClusterProperties {
  @JsonProperty("mode")
  @BeanProperty var mode: String = "default"
  @JsonProperty("name")
  @BeanProperty var name: String = "xld-hotstandby-cluster"
  @JsonProperty("membership")
  @BeanProperty var membership = new Membership()
  @JsonProperty("akka")
  @BeanProperty var akka = new Akka()
}

class Membership() {
  @JsonProperty("heartbeat")
  @BeanProperty var heartbeat: String = "10 seconds"
  @JsonProperty("ttl")
  @BeanProperty var ttl: String = "60 seconds"
  @JsonProperty("jdbc")
  @BeanProperty var jdbc = new JdbcConfig()
}

/**
 * Url, username and password default to null, so NON_NULL drops them from Jackson output until
 * they are set; the Int fields are always written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
class JdbcConfig() {
  @JsonProperty("url")
  @BeanProperty var url: String = _
  @JsonProperty("username")
  @BeanProperty var username: String = _
  @JsonProperty("password")
  @BeanProperty var password: String = _
  @JsonProperty("pool-name")
  @BeanProperty var poolName: String = "ClusterPool"
  @JsonProperty("max-pool-size")
  @BeanProperty var maxPoolSize: Int = 1
  @JsonProperty("minimum-idle")
  @BeanProperty var minimumIdle: Int = 1
  @JsonProperty("connection-timeout")
  @BeanProperty var connectionTimeout: String = "30 seconds"
  @JsonProperty("max-life-time")
  @BeanProperty var maxLifeTime: String = "30 minutes"
  @JsonProperty("idle-timeout")
  @BeanProperty var idleTimeout: String = "10 minutes"
  @JsonProperty("leak-connection-threshold")
  @BeanProperty var leakConnectionThreshold: String = "15 seconds"
}

class Akka() {
  @JsonProperty("actor")
  @BeanProperty var actor = new Actor()
  @JsonProperty("remote")
  @BeanProperty var remote = new Remote()
  @JsonProperty("cluster")
  @BeanProperty var cluster = new cluster()
}

class Actor() {
  @JsonProperty("provider")
  @BeanProperty var provider : String = "akka.cluster.ClusterActorRefProvider"
  @JsonProperty("loggers")
  @BeanProperty var loggers : util.List[String] = util.List.of("akka.event.slf4j.Slf4jLogger")
  @JsonProperty("loglevel")
  @BeanProperty var loglevel : String = "INFO"
}

class Remote() {
  @JsonProperty("artery")
  @BeanProperty var artery = new Artery()
}

class Artery() {
  @JsonProperty("canonical")
  @BeanProperty var canonical = new Canonical()
}

@JsonInclude(JsonInclude.Include.NON_NULL)
class Canonical() {
  @JsonProperty("hostname")
  @BeanProperty var hostname: String = _
  @JsonProperty("port")
  @BeanProperty var port: Int = 25520
}

@JsonInclude(JsonInclude.Include.NON_NULL)
class cluster() {
  @JsonProperty("auto-down-unreachable-after")
  @BeanProperty var autoDownUnreachableAfter : String = "15s"
  @JsonProperty("downing-provider-class")
  @BeanProperty var downingProviderClass : String = "akka.cluster.AutoDowning"
  @JsonProperty("custom-downing")
  @BeanProperty var customDowning = new CustomDowning()
}

class CustomDowning() {
  @JsonProperty("stable-after")
  @BeanProperty var stableAfter : String = "10s"
  @JsonProperty("down-removal-margin")
  @BeanProperty var downRemovalMargin : String = "10s"
}
