/*
 * Binds deploy.satellite properties. enabled is a string defaulting to "no" rather than a Boolean.
 * streaming and timeout start as null through the _ initializer and stay null unless properties
 * set them, and NON_NULL then omits them from Jackson output.
 */
package com.torrotro.deployit.core.config

import com.fasterxml.jackson.annotation.{JsonInclude, JsonProperty}
import com.fasterxml.jackson.annotation.JsonInclude.Include
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Configuration

@Configuration
@ConfigurationProperties(prefix = "deploy.satellite")
@JsonInclude(Include.NON_NULL)
class SatelliteConfiguration {
  @scala.beans.BeanProperty
  @JsonProperty("enabled")
  var enabled: String = "no"

  @scala.beans.BeanProperty
  @JsonProperty("streaming")
  var streaming: SatelliteStreaming = _

  @scala.beans.BeanProperty
  @JsonProperty("timeout")
  var timeout: SatelliteTimeout = _
}
