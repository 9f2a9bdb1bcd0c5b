/*
 * Binds xl.repository.database.* into a DatabaseConfig that is created with its own defaults
 * before binding.
 */
package com.torrotro.deployit.core.config.db

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Configuration

import scala.beans.BeanProperty

/** The repository database, bound from xl.repository.database.* */
@Configuration
@ConfigurationProperties(prefix = "xl.repository")
class MainDatabase extends DatabaseAware {
  @BeanProperty var database: DatabaseConfig = new DatabaseConfig
}

class Artifacts
