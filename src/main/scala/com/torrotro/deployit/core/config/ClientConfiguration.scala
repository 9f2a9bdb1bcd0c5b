/*
 * Holds the client settings bound from deploy.client, including flags, nested GUI, maintenance and
 * session objects, and numeric limits. Spring fills each field through the setter that
 * @BeanProperty generates, so a property left unset keeps the initializer shown here. Several of
 * those initializers come from the companion object, which also defines dotted key strings and the
 * default set of maintenance-blocked requests. Jackson serializes the fields under the kebab-case
 * names given in @JsonProperty.
 */
package com.torrotro.deployit.core.config

import com.fasterxml.jackson.annotation.JsonProperty
import com.torrotro.deployit.core.config.ClientConfiguration.{DEFAULT_IMPORTABLE_PACKAGES_PATH, DEFAULT_UPGRADE_BATCH_SIZE, DEFAULT_UPLOAD_FILE_BUFFER_SIZE}
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Configuration

import scala.beans.BeanProperty

@Configuration
@ConfigurationProperties(prefix = "deploy.client")
class ClientConfiguration {
  /**
   * Defaults to true, while the on-initial and on-update variants below default to false.
   */
  @JsonProperty("automatically-map-all-deployables")
  @BeanProperty var automaticallyMapAllDeployables: Boolean = true

  @JsonProperty("automatically-map-all-deployables-on-initial")
  @BeanProperty var automaticallyMapAllDeployablesOnInitial: Boolean = false

  @JsonProperty("automatically-map-all-deployables-on-update")
  @BeanProperty var automaticallyMapAllDeployablesOnUpdate: Boolean = false

  @BeanProperty var gui: ClientGuiConfiguration = new ClientGuiConfiguration

  @JsonProperty("importable-package-directory")
  @BeanProperty var importablePackageDirectory: String = DEFAULT_IMPORTABLE_PACKAGES_PATH

  @BeanProperty var maintenance: Maintenance = new Maintenance

  @JsonProperty("secure-cookie-enabled")
  @BeanProperty var secureCookieEnabled: Boolean = false

  @JsonProperty("session-remember-enabled")
  @BeanProperty var sessionRememberEnabled: Boolean = true

  @JsonProperty
  @BeanProperty var session: ClientSession = new ClientSession

  @JsonProperty("upgrade-batch-size")
  @BeanProperty var upgradeBatchSize: Int = DEFAULT_UPGRADE_BATCH_SIZE

  @JsonProperty("upload-file-buffer-size")
  @BeanProperty var uploadFileBufferSize: Int = DEFAULT_UPLOAD_FILE_BUFFER_SIZE

  @JsonProperty("hide-internals")
  @BeanProperty var hideInternals: Boolean = false
}

/**
 * Dotted key names and default values; the class reads its defaults from here when each instance
 * is constructed.
 */
object ClientConfiguration {
  val KEY_CLIENT_AUTOMATICALLY_MAP_ALL_DEPLOYABLES: String = "client.automatically.map.all.deployables"
  val KEY_CLIENT_AUTOMATICALLY_MAP_ALL_DEPLOYABLES_ON_INITIAL: String = "client.automatically.map.all.deployables.on.initial"
  val KEY_CLIENT_AUTOMATICALLY_MAP_ALL_DEPLOYABLES_ON_UPDATE: String = "client.automatically.map.all.deployables.on.update"
  val KEY_CLIENT_SESSION_REMEMBER_ENABLED: String = "client.session.remember.enabled"
  val KEY_CLIENT_SESSION_TIMEOUT_MINUTES: String = "client.session.timeout.minutes"
  val KEY_MAINTENANCE_FORBIDDEN_REQUESTS: String = "maintenance.forbidden_paths"
  val KEY_IMPORTABLE_PACKAGES_PATH: String = "importable.packages.path"
  val KEY_SECURE_COOKIE_ENABLED: String = "secure.cookie.enabled"
  val KEY_UPGRADE_BATCH_SIZE: String = "upgrade.batch.size"
  val KEY_UPLOAD_FILE_BUFFER_SIZE: String = "http.upload.buffer"
  val DEFAULT_IMPORTABLE_PACKAGES_PATH = "importablePackages"
  /**
   * Comma-separated path:METHOD pairs, for example deployit/control:POST. They cover POST to task,
   * tasks/v2 and control under both the deployit and xldeploy prefixes, six entries in all.
   * Declared as a var, so it can be reassigned.
   */
  var DEFAULT_MAINTENANCE_FORBIDDEN_REQUESTS: String = "deployit/task:POST," +
    "deployit/tasks/v2:POST," +
    "deployit/control:POST," +
    "xldeploy/task:POST," +
    "xldeploy/tasks/v2:POST," +
    "xldeploy/control:POST"
  val DEFAULT_UPGRADE_BATCH_SIZE: Int = 100
  /**
   * 256 * 1024 = 262144, computed once when the object initializes.
   */
  val DEFAULT_UPLOAD_FILE_BUFFER_SIZE: Int = 256 * 1024
  val KEY_HIDE_INTERNALS = "hide.internals"
}
