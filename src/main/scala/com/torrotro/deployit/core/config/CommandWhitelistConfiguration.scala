/*
 * Registered as the component named commandWhitelistConfiguration and bound from
 * deploy.command-whitelist. When nothing is configured, enabled is false, allUsers is null and
 * roles is an empty immutable java.util.List.
 */
package com.torrotro.deployit.core.config

import com.fasterxml.jackson.annotation.JsonProperty
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.stereotype.Component

import java.util
import scala.beans.BeanProperty

@Component("commandWhitelistConfiguration")
@ConfigurationProperties(prefix = "deploy.command-whitelist")
class CommandWhitelistConfiguration {

  @BeanProperty var enabled: Boolean = _

  @JsonProperty("all-users")
  @BeanProperty var allUsers: AllUsers = _

  @BeanProperty var roles: util.List[Roles] = util.List.of[Roles]()

}
