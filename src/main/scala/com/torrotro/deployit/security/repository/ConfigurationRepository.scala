/*
 * Declares storage for configuration entries: saving or updating one entry, listing the stored
 * entries, and checking whether a key exists.
 */
package com.torrotro.deployit.security.repository

import com.torrotro.deployit.security.model.ConfigurationDto

trait ConfigurationRepository {

  def saveOrUpdate(configurationDto: ConfigurationDto): Unit

  def getConfigurationBykey(): List[ConfigurationDto]

  def isKeyExists(key: String): Boolean

}
