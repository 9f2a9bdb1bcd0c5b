/*
 * Once Spring builds this bean, it initializes the platform and Deployit permission sets at
 * startup, and the Stitch set only when enabled.
 */
package com.torrotro.deployit.core.config

import javax.annotation.PostConstruct

import com.torrotro.deployit.security.permission.{DeployitPermissions, PlatformPermissions, StitchPermissions}
import org.springframework.stereotype.Component

@Component
class PermissionsContainer(xldConfig: XldConfig) {

  @PostConstruct
  def postConstruct(): Unit = {
    PlatformPermissions.init()
    DeployitPermissions.init()
    // When the stitch setting is off, Stitch permissions are never initialized.
    if (xldConfig.stitch.enabled()) {
      StitchPermissions.init()
    }
  }
}
