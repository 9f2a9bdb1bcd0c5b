/*
 * Spring configuration bound from the xl.reporting prefix; its database field, overriding
 * DatabaseAware's, takes keys under xl.reporting.database and starts as a default DatabaseConfig.
 */
package com.torrotro.deployit.core.config.db

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Configuration

import scala.beans.BeanProperty

@Configuration
@ConfigurationProperties(prefix = "xl.reporting")
class ReportingDatabase extends DatabaseAware {
  @BeanProperty
  var root: String = _

  @BeanProperty
  var artifacts: Artifacts = new Artifacts

  @BeanProperty
  override var database: DatabaseConfig = new DatabaseConfig

}
