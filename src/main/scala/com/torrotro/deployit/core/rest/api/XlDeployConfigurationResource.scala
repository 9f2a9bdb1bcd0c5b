/*
 * Serves client GUI settings as one flat map of string keys to string values. Toastr timeouts,
 * landing page, login message and task poll interval come from the injected
 * ClientGuiConfiguration, and two server values come from Spring properties.
 */
package com.torrotro.deployit.core.rest.api

import java.util

import com.torrotro.deployit.core.api.XlDeployConfigurationService
import com.torrotro.deployit.core.config.ClientGuiConfiguration
import org.springframework.beans.factory.annotation.{Autowired, Value}
import org.springframework.stereotype.Controller

@Controller
class XlDeployConfigurationResource extends XlDeployConfigurationService {

  /**
   * Defaults to the text "true" when the property is unset; it is passed on as a string, not
   * parsed.
   */
  @Value("${xl.deploy.stitch.enabled:true}")
  var stitchEnabled: String = _

  /**
   * The empty default after the colon keeps an unset property from failing startup.
   */
  @Value("${deploy.server.label:}")
  var serverLabel: String = _

  @Autowired
  var clientGuiConfiguration: ClientGuiConfiguration = _

  /**
   * Builds a new HashMap on each call, so callers never share one map.
   */
  override def getProperties(): util.Map[String, String] = {
    val properties = new util.HashMap[String, String]()
    val toastr = clientGuiConfiguration.toastr

    properties.put("gui.toastr.error.timeout-ms", toastr.error.timeoutMs.toString)
    properties.put("gui.toastr.info.timeout-ms", toastr.info.timeoutMs.toString)
    properties.put("gui.toastr.success.timeout-ms", toastr.success.timeoutMs.toString)
    properties.put("gui.toastr.warning.timeout-ms", toastr.warning.timeoutMs.toString)
    properties.put("gui.landing-page", clientGuiConfiguration.landingPage)
    properties.put("gui.login.auth-html-message", clientGuiConfiguration.login.authHtmlMessage)
    // The poll-interval key takes its value from the poll timeoutMs setting.
    properties.put("gui.task.status.poll-interval-ms", clientGuiConfiguration.task.status.poll.timeoutMs.toString)
    properties.put("deploy.stitch.enabled", stitchEnabled)
    properties.put("server.label", serverLabel)

    properties
  }
}
