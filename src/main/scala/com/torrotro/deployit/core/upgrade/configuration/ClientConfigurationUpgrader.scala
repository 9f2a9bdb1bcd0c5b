/*
 * Builds a ClientConfiguration, to be written as deploy-client.yaml, from three older sources: a
 * Java Properties file, a Typesafe Config tree under xl.gui, and central YAML under deploy.gui.
 * Each process hook mutates the config it is given and returns that same object, starting from the
 * fresh instance getInitialConfig creates. The GUI fields are set by both the Config and YAML
 * hooks, so whichever of them is applied later wins for a key present in both. The remaining
 * overrides tell the shared ComposedConfUpgrader logic which files, key names and prefixes belong
 * to the client settings.
 */
package com.torrotro.deployit.core.upgrade.configuration

import java.io.File
import java.util.Properties
import com.typesafe.config.Config
import com.torrotro.deployit.core.config._
import com.torrotro.deployit.core.upgrade.configuration.common.ComposedConfUpgrader
import com.torrotro.deployit.server.api.upgrade.Upgrade
import com.torrotro.deployit.util.PropertyUtil
import scala.jdk.CollectionConverters._

class ClientConfigurationUpgrader extends Upgrade with ComposedConfUpgrader[ClientConfiguration] {

  type ClientConfigurationTransformerFn = (ClientConfiguration, String) => Unit

  override def configurationFileDescription: String = "Client"

  override def destinationFileName: String = "deploy-client.yaml"

  /**
   * Every key is read with a default, so an absent key still overwrites the field with that
   * default rather than keeping the previous value. A boolean becomes true only for a
   * case-insensitive "true": "TRUE" gives true, while "yes" or "1" give false.
   */
  override protected def processDeployItConf(properties: Properties, config: ClientConfiguration): ClientConfiguration = {
      config.automaticallyMapAllDeployables = "true".equalsIgnoreCase(properties.getProperty(ClientConfiguration.KEY_CLIENT_AUTOMATICALLY_MAP_ALL_DEPLOYABLES, "true"))
      config.automaticallyMapAllDeployablesOnInitial = "true".equalsIgnoreCase(properties.getProperty(ClientConfiguration.KEY_CLIENT_AUTOMATICALLY_MAP_ALL_DEPLOYABLES_ON_INITIAL, "false"))
      config.automaticallyMapAllDeployablesOnUpdate = "true".equalsIgnoreCase(properties.getProperty(ClientConfiguration.KEY_CLIENT_AUTOMATICALLY_MAP_ALL_DEPLOYABLES_ON_UPDATE, "false"))
      config.sessionRememberEnabled = "true".equalsIgnoreCase(properties.getProperty(ClientConfiguration.KEY_CLIENT_SESSION_REMEMBER_ENABLED, "true"))
      // The value is split on commas without trimming, so "a:POST, b:POST" keeps a leading space
      // on the second entry. The default yields six path:method entries.
      config.maintenance.forbiddenPaths = properties.getProperty(ClientConfiguration.KEY_MAINTENANCE_FORBIDDEN_REQUESTS, "deployit/task:POST,deployit/tasks/v2:POST,deployit/control:POST,xldeploy/task:POST,xldeploy/tasks/v2:POST,xldeploy/control:POST").split(",").toList.asJava
      config.importablePackageDirectory = properties.getProperty(ClientConfiguration.KEY_IMPORTABLE_PACKAGES_PATH, "importablePackages")
      // parseIntSilent receives the ClientConfiguration default constant as its fallback value.
      config.upgradeBatchSize = PropertyUtil.parseIntSilent(properties, ClientConfiguration.KEY_UPGRADE_BATCH_SIZE, ClientConfiguration.DEFAULT_UPGRADE_BATCH_SIZE)
      config.secureCookieEnabled  = "true".equalsIgnoreCase(properties.getProperty(ClientConfiguration.KEY_SECURE_COOKIE_ENABLED, "false"))
      config.uploadFileBufferSize = PropertyUtil.parseIntSilent(properties, ClientConfiguration.KEY_UPLOAD_FILE_BUFFER_SIZE, ClientConfiguration.DEFAULT_UPLOAD_FILE_BUFFER_SIZE)
      config.hideInternals = "true".equalsIgnoreCase(properties.getProperty(ClientConfiguration.KEY_HIDE_INTERNALS, "false"))
      // Unlike the other integer settings, the session timeout falls back to a literal 0.
      config.session.timeoutMinute = PropertyUtil.parseIntSilent(properties, ClientConfiguration.KEY_CLIENT_SESSION_TIMEOUT_MINUTES, 0)

    config
  }

  /**
   * The outer hasPath check skips the whole block when there is no xl.gui section. Inside it, only
   * keys that are present overwrite fields, and absent ones leave earlier values. Typesafe getInt
   * throws for a value that cannot be read as a number.
   */
  override protected def processXlDeployConf(xlDeployConf: Config, config: ClientConfiguration): ClientConfiguration = {
    if (xlDeployConf.hasPath("xl.gui")) {
      if (xlDeployConf.hasPath("xl.gui.landing-page")) config.gui.landingPage = xlDeployConf.getString("xl.gui.landing-page")
      if (xlDeployConf.hasPath("xl.gui.login.auth-html-message")) config.gui.login.authHtmlMessage = xlDeployConf.getString("xl.gui.login.auth-html-message")
      if (xlDeployConf.hasPath("xl.gui.task.status.poll.timeout-ms")) config.gui.task.status.poll.timeoutMs = xlDeployConf.getInt("xl.gui.task.status.poll.timeout-ms")
      if (xlDeployConf.hasPath("xl.gui.toastr.info.timeout-ms")) config.gui.toastr.info.timeoutMs = xlDeployConf.getInt("xl.gui.toastr.info.timeout-ms")
      if (xlDeployConf.hasPath("xl.gui.toastr.error.timeout-ms")) config.gui.toastr.error.timeoutMs = xlDeployConf.getInt("xl.gui.toastr.error.timeout-ms")
      if (xlDeployConf.hasPath("xl.gui.toastr.success.timeout-ms")) config.gui.toastr.success.timeoutMs = xlDeployConf.getInt("xl.gui.toastr.success.timeout-ms")
      if (xlDeployConf.hasPath("xl.gui.toastr.warning.timeout-ms")) config.gui.toastr.warning.timeoutMs = xlDeployConf.getInt("xl.gui.toastr.warning.timeout-ms")
    }
    config
  }

  /**
   * The map and config parameters are not read here. Each addIfExists call pairs a path, whose
   * first segment is the dotted "deploy.gui", with a setter that receives the found value as a
   * string.
   */
  override protected def processCentralConfigYamlFile(map: java.util.Map[String, Object], config: ClientConfiguration, addIfExists: AddIfExistsFn): ClientConfiguration = {
    addIfExists(List("deploy.gui", "landing-page"), (conf, value) => conf.gui.landingPage = value)
    addIfExists(List("deploy.gui", "login", "auth-html-message"), (conf, value) => conf.gui.login.authHtmlMessage = value)
    // Integer.valueOf throws NumberFormatException for a non-numeric string such as "5s".
    addIfExists(List("deploy.gui", "task", "status", "poll", "timeout-ms"), (conf, value) => conf.gui.task.status.poll.timeoutMs = Integer.valueOf(value))
    addIfExists(List("deploy.gui", "toastr", "info", "timeout-ms"), (conf, value) => conf.gui.toastr.info.timeoutMs = Integer.valueOf(value))
    addIfExists(List("deploy.gui", "toastr", "error", "timeout-ms"), (conf, value) => conf.gui.toastr.error.timeoutMs = Integer.valueOf(value))
    addIfExists(List("deploy.gui", "toastr", "success", "timeout-ms"), (conf, value) => conf.gui.toastr.success.timeoutMs = Integer.valueOf(value))
    addIfExists(List("deploy.gui", "toastr", "warning", "timeout-ms"), (conf, value) => conf.gui.toastr.warning.timeoutMs = Integer.valueOf(value))
    config
  }
  
  /**
   * A new instance means every field starts from the ClientConfiguration constructor defaults.
   */
  override protected def getInitialConfig: ClientConfiguration = new ClientConfiguration()

  override protected def yamlPrefix: String = "deploy.client"

  /**
   * The list holds only the xld-client-gui.yaml file, resolved under centralConfFolder.
   */
  override protected def listInsourcedYamlFiles: List[File] = List(new File(s"$centralConfFolder/xld-client-gui.yaml"))

  /**
   * These ten property keys are the ones named as client settings for the deployit properties
   * source.
   */
  override protected def listDeployitConfKeyNames: List[String] = List(
    ClientConfiguration.KEY_CLIENT_AUTOMATICALLY_MAP_ALL_DEPLOYABLES,
    ClientConfiguration.KEY_CLIENT_AUTOMATICALLY_MAP_ALL_DEPLOYABLES_ON_INITIAL,
    ClientConfiguration.KEY_CLIENT_AUTOMATICALLY_MAP_ALL_DEPLOYABLES_ON_UPDATE,
    ClientConfiguration.KEY_CLIENT_SESSION_REMEMBER_ENABLED,
    ClientConfiguration.KEY_CLIENT_SESSION_TIMEOUT_MINUTES,
    ClientConfiguration.KEY_MAINTENANCE_FORBIDDEN_REQUESTS,
    ClientConfiguration.KEY_IMPORTABLE_PACKAGES_PATH,
    ClientConfiguration.KEY_SECURE_COOKIE_ENABLED,
    ClientConfiguration.KEY_UPGRADE_BATCH_SIZE,
    ClientConfiguration.KEY_HIDE_INTERNALS)

  /**
   * Only the xl.gui subtree of the Config source is declared as client-related.
   */
  override protected def listXlDeployConfPrefixes: List[String] = List("xl.gui")
}
