/*
 * Holds database connection and pool settings bound from the keys named in @JsonProperty and
 * @Value, with field initializers acting as defaults. Durations stay as text until a
 * get...InMillis method converts them through HoconDurationConverter, so a malformed value only
 * surfaces when one of those methods is called.
 */
package com.torrotro.deployit.core.config.db

import java.util.concurrent.TimeUnit

import com.fasterxml.jackson.annotation.JsonProperty
import com.torrotro.deployit.converter.HoconDurationConverter
import org.springframework.beans.factory.annotation.Value

import scala.beans.BeanProperty

class DatabaseConfig {
  @JsonProperty("connection-timeout")
  @Value("${connection-timeout}")
  @BeanProperty
  var connectionTimeout: String = "30 seconds"

  @JsonProperty("db-driver-classname")
  @Value("${db-driver-classname}")
  @BeanProperty
  var dbDriverClassname: String = _

  @JsonProperty("db-password")
  @Value("${db-password}")
  @BeanProperty
  var dbPassword: String = _

  @JsonProperty("db-url")
  @Value("${db-url}")
  @BeanProperty
  var dbUrl: String = _

  @JsonProperty("db-username")
  @Value("${db-username}")
  @BeanProperty
  var dbUsername: String = _

  @JsonProperty("idle-timeout")
  @Value("${idle-timeout}")
  @BeanProperty
  var idleTimeout: String = "10 minutes"

  @JsonProperty("leak-detection-threshold")
  @Value("${leak-detection-threshold}")
  @BeanProperty
  var leakDetectionThreshold: String = "2 minutes"

  @JsonProperty("max-life-time")
  @Value("${max-life-time}")
  @BeanProperty
  var maxLifeTime: String = "30 minutes"

  @JsonProperty("max-pool-size")
  @Value("${max-pool-size}")
  @BeanProperty
  var maxPoolSize: Int = 10

  /**
   * Same default as maxPoolSize.
   */
  @JsonProperty("minimum-idle")
  @Value("${minimum-idle}")
  @BeanProperty
  var minimumIdle: Int = 10

  @JsonProperty("db-schema-name")
  @Value("${db-schema-name}")
  @BeanProperty
  var dbSchemaName: String = _

  /**
   * Only dbUrl is checked, so a config with a URL but no driver or credentials still counts as
   * configured.
   */
  def hasConfigured: Boolean = this.dbUrl != null

  def getMaxLifeTimeInMillis: Long = HoconDurationConverter.convert(this.maxLifeTime, TimeUnit.MILLISECONDS)

  def getIdleTimeoutInMillis: Long = HoconDurationConverter.convert(this.idleTimeout, TimeUnit.MILLISECONDS)

  def getConnectionTimeoutInMillis: Long = HoconDurationConverter.convert(this.connectionTimeout, TimeUnit.MILLISECONDS)

  def getLeakDetectionThresholdInMillis: Long = HoconDurationConverter.convert(this.leakDetectionThreshold, TimeUnit.MILLISECONDS)
}
