/*
 * Bean-style holders for deploy.server subsections, each starting at its default value; the empty
 * classes carry no settings.
 */
package com.torrotro.deployit.core.config

import com.fasterxml.jackson.annotation.JsonProperty

import scala.beans.BeanProperty

// Sections of deploy.server.

class Events

class SslConfiguration {
  @BeanProperty var enabled: Boolean = false
}

class ServerSideSession {
  @JsonProperty("active-user-sessions-enabled") @BeanProperty var activeUserSessionsEnabled: Boolean = true
}

class License {
  /**
   * The key is camel-case, unlike the kebab-case keys of the other sections.
   */
  @JsonProperty("daysBeforeWarning") @BeanProperty var daysBeforeWarning: Int = 5
}

class Downloads {
  @JsonProperty("export-root") @BeanProperty var exportRoot: String = "export"
}

class Algorithms

class PatchDictionaries {
  /**
   * The limit is in megabytes.
   */
  @JsonProperty("max-file-size-mb") @BeanProperty var maxFileSizeMb: Int = 500
}
