/*
 * JMX settings bound from deploy.jmx. Unset fields fall back to enabled "no" and port 1099, while
 * hostname, ssl and kamon stay null.
 */
package com.torrotro.deployit.core.config

import com.fasterxml.jackson.annotation.JsonProperty
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Configuration

import scala.beans.BeanProperty

@Configuration
@ConfigurationProperties(prefix = "deploy.jmx")
class JmxConfiguration {

  /**
   * Held as a String rather than a Boolean, so its default is the text "no".
   */
  @JsonProperty("enabled")
  @BeanProperty var enabled: String = "no"

  @JsonProperty("hostname")
  @BeanProperty var hostname: String = _

  @JsonProperty("port")
  @BeanProperty var port: Int = 1099

  @JsonProperty("ssl")
  @BeanProperty var ssl: SSL = _

  @JsonProperty("kamon")
  @BeanProperty var kamon: Kamon = _

}
