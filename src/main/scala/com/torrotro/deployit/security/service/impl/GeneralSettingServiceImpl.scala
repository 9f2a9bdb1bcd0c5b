/*
 * Stores the three general settings as configuration entries through the repository. Reading scans
 * every listed entry and picks each value by key suffix. Updating writes one entry per setting,
 * titled from its key with underscores turned to spaces, then returns a fresh read from
 * getGeneralSettings.
 */
package com.torrotro.deployit.security.service.impl

import com.torrotro.deployit.security.model.{ ConfigurationDto, GeneralSetting }
import com.torrotro.deployit.security.repository.ConfigurationRepository
import com.torrotro.deployit.security.service.GeneralSettingService
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class GeneralSettingServiceImpl(@Autowired configurationRepository: ConfigurationRepository) extends GeneralSettingService {

  // Keys of properties in the database
  val HEADER_COLOR = "header_color"
  val INSTANCE_NAME = "instance_name"
  val LOGO_FILE = "logo_file"

  override def getGeneralSettings(): GeneralSetting = {
    // A setting with no matching entry stays an empty string, not null; if several entries end
    // with the same key, the last one listed wins.
    var headerColor: String = ""
    var instanceName: String = ""
    var logoFile: String = ""

    configurationRepository.getConfigurationBykey() map { configDto =>
      configDto match {
        case dto if dto.key.endsWith(HEADER_COLOR) =>
          headerColor = dto.value
        case dto if dto.key.endsWith(INSTANCE_NAME) =>
          instanceName = dto.value
        case dto if dto.key.endsWith(LOGO_FILE) =>
          logoFile = dto.value
        case _ =>
      }
    }
    GeneralSetting(headerColor, instanceName, logoFile)
  }

  override def updateGeneralSettings(generalSetting: GeneralSetting): GeneralSetting = {
    val keysList = Set(HEADER_COLOR, INSTANCE_NAME, LOGO_FILE)
    keysList.foreach( key => {
      val value = key match {
        case GeneralSettingServiceImpl.this.HEADER_COLOR => generalSetting.headerColor
        case GeneralSettingServiceImpl.this.INSTANCE_NAME => generalSetting.instanceName
        case GeneralSettingServiceImpl.this.LOGO_FILE => generalSetting.logoFile
      }
      // For example, the key instance_name is saved with the title "instance name".
      configurationRepository.saveOrUpdate(ConfigurationDto(key.replace("_"," "), key, value))
    })
    getGeneralSettings()
  }
}
