/*
 * Cluster settings bound from deploy.cluster. Unbound fields keep mode "default", the cluster name
 * shown, and fresh Membership and Akka objects.
 */
package com.torrotro.deployit.core.config

import com.fasterxml.jackson.annotation.JsonProperty
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Configuration

import scala.beans.BeanProperty

@Configuration
@ConfigurationProperties(prefix = "deploy.cluster")
class ClusterConfiguration {
  @JsonProperty("mode")
  @BeanProperty var mode: String = "default"

  @JsonProperty("name")
  @BeanProperty var name: String = "xld-hotstandby-cluster"

  @JsonProperty("membership")
  @BeanProperty var membership: Membership = new Membership

  @JsonProperty("akka")
  @BeanProperty var akka: Akka = new Akka
}
