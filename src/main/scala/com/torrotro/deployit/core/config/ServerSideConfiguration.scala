/*
 * Binds deploy.server properties into a tree of nested settings objects. Each nested object is
 * created eagerly, so its getter returns non-null defaults unless a property or setter replaces
 * it. The companion object holds further defaults and property key strings as vars, so a
 * reassignment changes them for every reader.
 */
package com.torrotro.deployit.core.config

import com.fasterxml.jackson.annotation.{JsonInclude, JsonProperty}
import com.fasterxml.jackson.annotation.JsonInclude.Include
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.stereotype.Component

@Component
@ConfigurationProperties(prefix = "deploy.server")
@JsonInclude(Include.NON_NULL)
class ServerSideConfiguration {

  /**
   * Empty by default, and NON_NULL still writes an empty string, since it drops only null.
   */
  @scala.beans.BeanProperty
  @JsonProperty("hostname")
  var hostName: String = ""

  @scala.beans.BeanProperty
  @JsonProperty("bind-hostname")
  var bindHostName: String = "0.0.0.0"

  @scala.beans.BeanProperty
  @JsonProperty
  var port: Int = 8180

  @scala.beans.BeanProperty
  @JsonProperty
  var label: String = ""

  @scala.beans.BeanProperty
  @JsonProperty
  var events: Events = new Events

  @scala.beans.BeanProperty
  @JsonProperty
  var ssl: SslConfiguration = new SslConfiguration

  @scala.beans.BeanProperty
  @JsonProperty
  var session: ServerSideSession = new ServerSideSession

  @scala.beans.BeanProperty
  @JsonProperty("aggregation-timeout")
  var aggregationTimeout: String = "5 seconds"

  @scala.beans.BeanProperty
  @JsonProperty
  var license: License = new License

  @scala.beans.BeanProperty
  @JsonProperty
  var downloads: Downloads = new Downloads

  @scala.beans.BeanProperty
  @JsonProperty
  var algorithms: Algorithms = new Algorithms

  @scala.beans.BeanProperty
  @JsonProperty("patch-dictionaries")
  var patchDictionaries: PatchDictionaries = new PatchDictionaries

  @scala.beans.BeanProperty
  @JsonProperty("resolve-application-dependencies-enabled")
  var resolveApplicationDependenciesEnabled: Boolean = true
}

/**
 * These values are separate from the bound fields: DEFAULT_HTTP_PORT is 4516, while the bound port
 * defaults to 8180. The KEY_ values are dotted names such as http.port, not deploy.server keys.
 */
object ServerSideConfiguration {
  var DEFAULT_WEB_CONTEXT_ROOT: String = "/"
  var DEFAULT_HTTP_PORT: Int = 4516
  var DEFAULT_HTTP_BIND_ADDRESS: String = "0.0.0.0"
  var DEFAULT_MAX_THREADS: Int = 150
  var DEFAULT_MIN_THREADS: Int = 30
  var KEY_HTTP_BIND_ADDRESS: String = "http.bind.address"
  var KEY_HTTP_PORT: String = "http.port"
  var KEY_HTTP_CONTEXT_ROOT: String = "http.context.root"
  var KEY_IMPORTABLE_PACKAGES_PATH: String = "importable.packages.path"
  var KEY_MINIMUM_THREADS: String = "threads.min"
  var KEY_MAXIMUM_THREADS: String = "threads.max"
  var KEY_ACTIVE_USER_SESSIONS: String = "active.user.sessions"
}
