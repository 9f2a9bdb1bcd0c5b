/*
 * Declares reading the general settings and replacing them, where the update returns the settings
 * that result.
 */
package com.torrotro.deployit.security.service

import com.torrotro.deployit.security.model.GeneralSetting

trait GeneralSettingService {
  def getGeneralSettings(): GeneralSetting

  def updateGeneralSettings(generalSetting: GeneralSetting): GeneralSetting
}
