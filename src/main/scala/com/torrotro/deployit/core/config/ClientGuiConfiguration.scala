/*
 * Holds the deploy.client settings the web client reads: the landing page, the login message, the
 * task poll interval and the toast timeouts. Every nested object is created with defaults, so an
 * absent section still yields values. Maintenance and ClientSession back the matching fields of
 * ClientProperties.
 */
package com.torrotro.deployit.core.config

import java.util

import com.fasterxml.jackson.annotation.JsonProperty

import scala.beans.BeanProperty

/** deploy.client.gui: settings the web client reads at start. */
class ClientGuiConfiguration {
  @JsonProperty("landing-page") @BeanProperty var landingPage: String = "explorer"
  @BeanProperty var login: GuiLogin = new GuiLogin
  @BeanProperty var task: GuiTask = new GuiTask
  @BeanProperty var toastr: GuiToastr = new GuiToastr
}

class GuiLogin {
  @JsonProperty("auth-html-message") @BeanProperty var authHtmlMessage: String = ""
}

class GuiTask {
  @BeanProperty var status: GuiTaskStatus = new GuiTaskStatus
}

class GuiTaskStatus {
  /**
   * The client polls task status every 1000 ms unless configured otherwise.
   */
  @BeanProperty var poll: GuiTimeout = GuiTimeout(1000)
}

/** Toast timeouts per level; 0 keeps the toast until it is closed. */
class GuiToastr {
  @BeanProperty var error: GuiTimeout = GuiTimeout(0)
  @BeanProperty var info: GuiTimeout = GuiTimeout(10000)
  @BeanProperty var success: GuiTimeout = GuiTimeout(10000)
  @BeanProperty var warning: GuiTimeout = GuiTimeout(10000)
}

class GuiTimeout {
  @JsonProperty("timeout-ms") @BeanProperty var timeoutMs: Int = 0
}

object GuiTimeout {
  /**
   * GuiTimeout keeps a no-argument constructor for binding, so this helper builds the defaults in
   * one expression.
   */
  def apply(ms: Int): GuiTimeout = { val t = new GuiTimeout; t.timeoutMs = ms; t }
}

class Maintenance {
  @JsonProperty("forbidden-paths") @BeanProperty var forbiddenPaths: util.List[String] =
    // Splitting on commas does not trim, so "a, b" gives "a" and " b". The result is immutable.
    util.List.of(ClientConfiguration.DEFAULT_MAINTENANCE_FORBIDDEN_REQUESTS.split(","): _*)
}

class ClientSession {
  @JsonProperty("timeout-minute") @BeanProperty var timeoutMinute: Int = 0
}
