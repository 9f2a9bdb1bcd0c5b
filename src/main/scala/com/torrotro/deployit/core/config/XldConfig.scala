/*
 * Wraps the root config and exposes typed views of the subtrees under "xl": databases, artifacts,
 * secret rules, the task queue, REST, websockets, licensing, patch dictionaries, logging and
 * export paths. Nested objects and lazy vals read their keys on first access, not at construction,
 * so a missing key fails only when that section is used. The companion adds getOptInt, which
 * returns None when a path is absent.
 */
package com.torrotro.deployit.core.config

import com.typesafe.config.{ Config, ConfigFactory }
import com.torrotro.deployit.security.SecretKeyHolder
import com.torrotro.deployit.tasksystem.TaskActorSystem
import com.torrotro.xlplatform.config.ConfigLoader
import com.torrotro.xlplatform.security.validator.regex.RegexValidator.RegexValidation

import scala.collection.JavaConverters._
import scala.language.reflectiveCalls

class XldConfig(val rootConfig: Config) {

  /**
   * Loads the named config with secrets resolved through the key holder, passes it through
   * TaskActorSystem.loadConfig, and uses the result as the root.
   */
  def this(configName: String, secretKeyHolder: SecretKeyHolder) = {
    this(TaskActorSystem.loadConfig(ConfigLoader.loadSecuredWithDynamic(configName, secretKeyHolder)))
  }

  private lazy val xl = rootConfig.getConfig("xl")
  /**
   * Uses the bundled reference config rather than rootConfig, falling back to
   * "repository/artifacts" when that path is absent there.
   */
  lazy val defaultFileRoot =
    if (ConfigFactory.defaultReference().hasPath("xl.repository.artifacts.root"))
      ConfigFactory.defaultReference().getString("xl.repository.artifacts.root")
    else
      "repository/artifacts"

  object repository {
    val database: DatabaseConfig = new DatabaseConfig(xl.getConfig("repository.database"))
    val artifacts: ArtifactsConfig = new ArtifactsConfig(xl.getConfig("repository.artifacts"))
  }

  object reporting {
    val database: DatabaseConfig = new DatabaseConfig(xl.getConfig("reporting.database"))
  }

  /**
   * The list is read in pairs, so [r1, m1, r2, m2] yields two validations, (r1 compiled as a
   * regex, m1) and (r2, m2).
   */
  object secret {
    private lazy val secretComplexity = xl.getConfig("secret-complexity")

    // The list holds alternating regex and message entries
    lazy val regexValidations: List[RegexValidation] = secretComplexity.getStringList("regex-validations").asScala.toList
      .grouped(2).map { case List(regex, message) => new RegexValidation(regex.r, message) }.toList
  }
  def regexPasswordValidationList = secret.regexValidations

  lazy val inProcessTaskEngine: Boolean = xl.getBoolean("task.in-process-worker")
  lazy val taskQueue = new TaskQueueConfig(xl.getConfig("task.queue"), inProcessTaskEngine)

  /**
   * Checks all four keys that ExternalConfig reads, so true means building the external broker
   * config will find each of its paths.
   */
  lazy val hasExternalQueueConfig: Boolean = xl.hasPath("task.queue.external") &&
    xl.hasPath("task.queue.external.jms-driver-classname") &&
    xl.hasPath("task.queue.external.jms-url") &&
    xl.hasPath("task.queue.external.jms-username") &&
    xl.hasPath("task.queue.external.jms-password")

  object RestApi {
    private[this] lazy val restApi = xl.getConfig("rest.api")
    val maxPageSize = restApi.getInt("maxPageSize")
  }

  def restApi = RestApi

  /**
   * Each key is the prefix plus a name under xl, for example
   * "deploy.websockets.threadpool.daemon".
   */
  object WebSocketConfig {
    val THREAD_POOL_CONFIG_PREFIX = "deploy.websockets.threadpool."

    val daemon = xl.getBoolean(s"${THREAD_POOL_CONFIG_PREFIX}daemon")
    val corePoolSize: Integer = xl.getInt(s"${THREAD_POOL_CONFIG_PREFIX}core-pool-size")
    val keepAliveSeconds: Integer = xl.getInt(s"${THREAD_POOL_CONFIG_PREFIX}keep-alive-seconds")
    val maxPoolSize: Integer = xl.getInt(s"${THREAD_POOL_CONFIG_PREFIX}max-pool-size")
    val queueCapacity: Integer = xl.getInt(s"${THREAD_POOL_CONFIG_PREFIX}queue-capacity")
  }

  def licenseConfig = LicenseConfig

  object LicenseConfig {
    val daysToShowWarning = xl.getInt("deploy.license.daysBeforeWarning")
  }

  lazy val patchDictionaries = new PatchDictionariesConfig(xl.getConfig("xldeploy.patch-dictionaries"))

  /**
   * Is null when "task.logger.elastic" is absent, so callers must check before use.
   */
  lazy val elasticTaskLogger: ElasticTaskLoggerConfig = if (xl.hasPath("task.logger.elastic")) new ElasticTaskLoggerConfig(xl.getConfig("task.logger.elastic")) else null

  def exportRoot(): String = xl.getString("downloads.export-root")

}

object XldConfig {

  implicit final class RichConfig(val config: Config) extends AnyVal {
    /**
     * Returns None only when the path is absent; a present value is still read with getInt, so a
     * non-integer value throws.
     */
    def getOptInt(path: String): Option[Int] = {
      if (config.hasPath(path)) Some(config.getInt(path))
      else None
    }
  }
}
