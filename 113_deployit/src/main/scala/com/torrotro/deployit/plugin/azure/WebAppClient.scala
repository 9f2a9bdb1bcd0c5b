/*
 * Lets Jython deployment steps read, create or update, delete and deploy packages to Azure web
 * apps in a resource group. A cloud configuration item, or a Python object converted into one,
 * supplies credentials through AzureCredentials. createOrUpdate first resolves the app service
 * plan. It then builds a web-app definition and passes each Python list of settings, tags and
 * connection strings through the private converters. These call the definition's with-methods one
 * element at a time before create() runs. Each change is reported through logOutput.
 */
package com.torrotro.deployit.plugin.azure

import java.io.File

import com.azure.resourcemanager.appservice.models.ConnectionStringType
import com.torrotro.deployit.plugin.api.flow.ExecutionContext
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import org.python.core.{PyList, PyObject}

import scala.collection.JavaConverters._

class WebAppClient(cloud: ConfigurationItem, context: ExecutionContext) extends AzureCredentials(cloud, context) {

  /**
   * Both collections are fetched once at construction from azure() and reused by every method.
   */
  private val webApps = azure().webApps()
  private val appServicePlans = azure().appServicePlans()

  /**
   * Constructor for Jython callers: converts the Python cloud object into a configuration item
   * before the primary constructor runs.
   */
  def this(pyCloud: PyObject, context: ExecutionContext) {
    this(getAzureCloudFromPyObject(pyCloud), context)
  }

  /**
   * Any exception from the lookup is swallowed and turned into null, so callers test for null
   * instead of catching.
   */
  def get(resourceGroupName: String, webAppName: String) = {
    try {
      webApps.getByResourceGroup(resourceGroupName, webAppName)
    } catch {
      case ex: Exception =>
        null
    }
  }
  def createOrUpdate(webAppName: String, resourceGroupName: String, appServicePlanName: String, appSettings: PyList, appTags: PyList, connectionStrings: PyList) {
    val servicePlan = appServicePlans.getByResourceGroup(resourceGroupName, appServicePlanName)
    if (servicePlan != null) {
      // The label only changes the log message; the same define-then-create chain runs whether or
      // not the app exists.
      val operation = if ( get(resourceGroupName, webAppName) != null) "updated" else "created"

      val webApp = webApps.define(webAppName)
        .withExistingWindowsPlan(servicePlan)
        .withExistingResourceGroup(resourceGroupName)

      // Each converter calls the given definition method once per list element, so an empty Python
      // list adds nothing.
      appSettingsToScalaList(appSettings, webApp.withAppSetting)
      appTagsToScalaList(appTags, webApp.withTag)
      connectionStringsToScalaList(connectionStrings, webApp.withConnectionString)

      webApp.create()
      logOutput(s"Web App '$webAppName' $operation on Resource Group '$resourceGroupName'.")
    } else
      // Reached when the plan lookup returns null, before any web app is defined.
      throw new RuntimeException(s"Service plan $appServicePlanName not found under Resource group $resourceGroupName")
  }

  def delete(resourceGroupName: String, webAppName: String) {
    webApps.deleteByResourceGroup(resourceGroupName, webAppName)
    logOutput(s"Web App '$webAppName' deleted from Resource Group '$resourceGroupName'.")
  }

  def upload(resourceGroupName: String, webAppName: String, path: String) {
    val webApp = webApps.getByResourceGroup(resourceGroupName, webAppName)
    val file = new File(path)
    // Only a case-sensitive ".war" file-name suffix selects warDeploy; "app.WAR" or "site.zip"
    // both go to zipDeploy.
    if (file.getName.endsWith(".war")) {
      webApp.warDeploy(file)
      logOutput(s"WAR file deployed to web app '$webAppName' on Resource Group '$resourceGroupName'.")
    }
    else {
      // Assuming that its a zip file
      webApp.zipDeploy(file)
      logOutput(s"ZIP file deployed to web app '$webAppName' on Resource Group '$resourceGroupName'.")
    }
  }

  /**
   * Unlike get, this does not catch, so lookup exceptions reach the caller.
   */
  def exists(resourceGroupName: String, name: String) : Boolean = webApps.getByResourceGroup(resourceGroupName, name) != null

  /**
   * Elements that are not PyObject are skipped; a missing or empty name or value reaches
   * withAppSetting as null, the string reader's default.
   */
  private def appSettingsToScalaList(appSettings: PyList, withAppSetting: (String, String) => Unit): Unit = {
    appSettings.asScala.foreach {
      case setting: PyObject =>
        withAppSetting(getPyObjectStringAttr(setting, "name"), getPyObjectStringAttr(setting, "value"))
      case _ => None
    }
  }

  private def appTagsToScalaList(appTags: PyList, withTag: (String, String) => Unit): Unit = {
    appTags.asScala.foreach {
      case tag: PyObject => withTag(getPyObjectStringAttr(tag, "name"), getPyObjectStringAttr(tag, "value"))
      case _ => None
    }
  }

  /**
   * The Python "type" attribute is parsed with ConnectionStringType.fromString; a missing type
   * passes null to it.
   */
  private def connectionStringsToScalaList(connectionStrings: PyList, withConnectionString: (String, String, ConnectionStringType) => Unit): Unit = {
    connectionStrings.asScala.foreach {
      case cs: PyObject => withConnectionString(getPyObjectStringAttr(cs, "name"),
        getPyObjectStringAttr(cs, "connection_string"),
        ConnectionStringType.fromString(getPyObjectStringAttr(cs, "type")))
      case _ => None
    }
  }
}
