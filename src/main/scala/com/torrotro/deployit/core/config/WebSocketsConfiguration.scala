/*
 * Binds deploy.websockets properties into a message-broker group and a thread-pool group; both
 * start as null, so they stay null unless the properties supply them.
 */
package com.torrotro.deployit.core.config

import com.fasterxml.jackson.annotation.JsonProperty
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Configuration

@Configuration
@ConfigurationProperties(prefix = "deploy.websockets")
class WebSocketsConfiguration {
  @scala.beans.BeanProperty
  @JsonProperty("message-broker")
  var messageBroker: MessageBroker = _

  @scala.beans.BeanProperty
  @JsonProperty("threadpool")
  var threadPool: ThreadPool = _
}
