/*
 * Spring Boot binds three groups of settings, deploy.client, deploy.server and
 * deploy.command-whitelist, into singleton components. Each field starts at the default shown here
 * and is replaced only when the key is configured. Nested sections are built eagerly, so a reader
 * gets an object with defaults even when its section is absent. The command whitelist pairs one
 * rule set for every user with a list of per-role rule sets; each role rule set is a Roles, which
 * inherits allowed and restricted commands from AllUsers.
 */
package ai.digital.configuration.central.deploy

import java.util

import ai.digital.configuration.central.deploy.server.HttpProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.torrotro.deployit.core.config.{AllUsers, ClientSession, Maintenance, ServerSideSession}
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.stereotype.Component

import scala.beans.BeanProperty

@Component
@ConfigurationProperties(prefix = "deploy.client")
class ClientProperties {
  /** SameSite attribute of the session cookie; unset means DEFAULT_SAMESITE_COOKIE. */
  @JsonProperty("same-site-cookie") @BeanProperty var sameSiteCookie: String = _
  /**
   * When deploy.client.session is absent, this still yields a ClientSession whose timeout-minute
   * is 0.
   */
  @BeanProperty var session: ClientSession = new ClientSession
  /**
   * The default forbidden paths come from
   * ClientConfiguration.DEFAULT_MAINTENANCE_FORBIDDEN_REQUESTS, split on commas.
   */
  @BeanProperty var maintenance: Maintenance = new Maintenance
}

object ClientProperties {
  val DEFAULT_SAMESITE_COOKIE: String = "Lax"
}

@Component
@ConfigurationProperties(prefix = "deploy.server")
class ServerSideProperties {
  @BeanProperty var session: ServerSideSession = new ServerSideSession
  @BeanProperty var http: HttpProperties = new HttpProperties
  /** Whether TLS requests must name (SNI) a host the certificate covers. */
  @JsonProperty("sni-check-enabled") @BeanProperty var sniCheckEnabled: Boolean = true
}

@Component
@ConfigurationProperties(prefix = "deploy.command-whitelist")
class CommandWhitelistProperties {
  /**
   * Off unless deploy.command-whitelist.enabled is set.
   */
  @BeanProperty var enabled: Boolean = false
  @JsonProperty("all-users") @BeanProperty var allUsers: AllUsers = new AllUsers
  /**
   * When no roles are configured this is an empty immutable list from List.of, so iterating it
   * needs no null check.
   */
  @BeanProperty var roles: util.List[Roles] = util.List.of[Roles]()
}

/** Command rules for the users of one role. */
class Roles extends AllUsers {
  /**
   * Stays null when a role entry has no role-name key.
   */
  @JsonProperty("role-name") @BeanProperty var roleName: String = _
}
