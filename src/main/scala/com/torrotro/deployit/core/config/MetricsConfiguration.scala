/*
 * Holds the deploy.metrics settings, which Spring Boot binds onto these mutable fields through the
 * setters that @BeanProperty generates. A field keeps its initial value when its property is
 * absent, such as seven files and a ten-second interval. Jackson writes the hyphenated
 * @JsonProperty names and, under NON_NULL, leaves out null fields.
 */
package com.torrotro.deployit.core.config

import com.fasterxml.jackson.annotation.{JsonInclude, JsonProperty}
import com.fasterxml.jackson.annotation.JsonInclude.Include
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Configuration

@Configuration
@ConfigurationProperties(prefix = "deploy.metrics")
@JsonInclude(Include.NON_NULL)
class MetricsConfiguration {
  @scala.beans.BeanProperty
  @JsonProperty("enabled")
  var enabled: Boolean = false

  @scala.beans.BeanProperty
  @JsonProperty("instance-name")
  var instanceName: String = "XLD"

  @scala.beans.BeanProperty
  @JsonProperty("path")
  var path: String = "metrics"

  @scala.beans.BeanProperty
  @JsonProperty("date-format")
  var dateFormat: String = "yyyyMMdd"

  @scala.beans.BeanProperty
  @JsonProperty("max-file-count")
  var maxFileCount: Int = 7

  @scala.beans.BeanProperty
  @JsonProperty("report-interval-secs")
  var reportIntervalSecs: Int = 10
}
