/*
 * Holds the server settings Spring binds from "deploy.server" properties via the bean setters,
 * which Jackson writes under hyphenated names, dropping nulls.
 */
package com.torrotro.deployit.core.config

import scala.beans.BeanProperty

import com.fasterxml.jackson.annotation._
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.stereotype.Component

@Component
@ConfigurationProperties(prefix = "deploy.server")
@JsonInclude(JsonInclude.Include.NON_NULL)
class ServerConfigurations  {
  @JsonProperty("hostname")
  @BeanProperty
  var hostName = ""

  @JsonProperty("bind-hostname")
  @BeanProperty
  var bindHostName = "0.0.0.0"

  @JsonProperty("port")
  @BeanProperty
  var port = "8180"

  @JsonProperty("label")
  @BeanProperty
  var label: String = _

  @JsonProperty("events")
  @BeanProperty
  var events = new Events()

  @JsonProperty("ssl")
  @BeanProperty
  var ssl = new SslConfiguration()

  @JsonProperty("session")
  @BeanProperty
  var session = new Session()

  @JsonProperty("aggregation-timeout")
  @BeanProperty
  var aggregationTimeout: String = "5 seconds"

  @JsonProperty("license")
  @BeanProperty
  var license = new License()

  @JsonProperty("downloads")
  @BeanProperty
  var downloads = new Downloads()

  @JsonProperty("algorithms")
  @BeanProperty
  var algorithms = new Algorithms()

  @JsonProperty("patch-dictionaries")
  @BeanProperty
  var patchDictionaries = new PatchDictionaries()

}
