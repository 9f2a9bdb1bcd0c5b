/*
 * Serves general settings through a REST controller, passing reads straight to the settings
 * service and running an ADMIN permission check before passing updates to it.
 */
package com.torrotro.deployit.core.rest.api

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Controller

import com.torrotro.deployit.core.api._
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource
import com.torrotro.deployit.security.service._
import com.torrotro.deployit.security.model._
import com.torrotro.deployit.security.permission._

@Controller
class GeneralSettingResourceImpl(@Autowired generalSettingService: GeneralSettingService)
  extends AbstractSecuredResource with GeneralSettingResource {

  /**
   * Unlike updates, reads make no permission check here.
   */
  override def getGeneralSettings() = generalSettingService.getGeneralSettings

  override def updateGeneralSetting(generalSetting:GeneralSetting) = {
    // The ADMIN check precedes the service call, so it runs before any setting is written.
    checkPermission(PlatformPermissions.ADMIN)
    (generalSettingService.updateGeneralSettings(generalSetting))
  }
}
