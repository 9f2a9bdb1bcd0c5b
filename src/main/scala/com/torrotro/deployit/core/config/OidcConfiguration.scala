/*
 * Binds properties under deploy.security onto one nested Auth object. That object starts as a
 * fresh instance, so the getter returns non-null even when no such properties are given, and
 * Jackson writes it under auth.
 */
package com.torrotro.deployit.core.config

import com.fasterxml.jackson.annotation.{JsonInclude, JsonProperty}
import com.fasterxml.jackson.annotation.JsonInclude.Include
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Configuration
import scala.beans.BeanProperty

@Configuration
@ConfigurationProperties(prefix = "deploy.security")
@JsonInclude(Include.NON_NULL)
class OidcConfiguration {
  @BeanProperty
  @JsonProperty("auth")
  var auth: Auth = new Auth
}
