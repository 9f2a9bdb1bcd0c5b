/*
 * Wraps Azure SDK management clients built from attributes of a Python cloud object, so callers
 * can manage resource groups, template deployments, generic resources, managed cluster admin
 * credentials and activity logs. The constructor reads the attributes, picks a credential from the
 * auth method, then eagerly authenticates the monitor, resource manager and container service
 * clients, so building an instance either yields all of them or throws. Deployments are started
 * without waiting, and callers then poll them through getDeploymentState,
 * getFailedDeploymentOperations and captureDeploymentOutput by deployment name. Activity-log
 * printing keeps no state in the instance; the caller carries the last seen event id between
 * calls.
 */
package com.torrotro.deployit.plugin.azure

import com.torrotro.deployit.plugin.api.flow.ExecutionContext
import java.util

import com.azure.core.credential.TokenCredential
import com.azure.core.http.policy.HttpLogDetailLevel
import com.azure.core.management.AzureEnvironment
import com.azure.core.management.profile.AzureProfile
import com.azure.identity.{ClientSecretCredentialBuilder, UsernamePasswordCredentialBuilder}
import com.azure.resourcemanager.AzureResourceManager
import com.azure.resourcemanager.containerservice.ContainerServiceManager
import com.azure.resourcemanager.containerservice.fluent.models.CredentialResultsInner
import com.azure.resourcemanager.monitor.MonitorManager
import com.azure.resourcemanager.resources.models.{Deployment, DeploymentMode, Deployments, GenericResource, ResourceGroup, ResourceGroups}
import org.python.core.PyObject

import scala.jdk.CollectionConverters._
import java.time.OffsetDateTime
import java.util.ArrayList

import com.fasterxml.jackson.databind.ObjectMapper

import scala.collection.mutable.ListBuffer
import com.azure.resourcemanager.containerservice.fluent.{ContainerServiceManagementClient, ManagedClustersClient}

class AzureHelper(cloud: PyObject) {

  val authMethod: String = getAttr(cloud, "authMethod")
  /**
   * Only clientId has a non-null fallback; every other attribute is null when it is absent or
   * None.
   */
  val clientId: String = getAttr(cloud, "clientId", "<azure-client-id>")
  val tenantId: String = getAttr(cloud, "tenantId")
  val subscriptionId: String = getAttr(cloud, "subscriptionId")
  val clientSecret: String = getAttr(cloud, "clientKey")
  val username: String = getAttr(cloud, "userName")
  val password: String = getAttr(cloud, "userPassword")

  val profile: AzureProfile = new AzureProfile(tenantId, subscriptionId, AzureEnvironment.AZURE)
  var credentials: TokenCredential = authMethod match {
    // An upper-case name in a pattern is matched by equality against that constant. Here the
    // credential is a client secret, with its authority host taken from the profile's environment.
    case DIR_APP_SERVICE_PRINCIPAL_AUTH => new ClientSecretCredentialBuilder()
      .clientId(clientId)
      .clientSecret(clientSecret)
      .tenantId(tenantId)
      .authorityHost(profile.getEnvironment.getActiveDirectoryEndpoint)
      .build()
    case AD_USER_PASSWORD_AUTH => new UsernamePasswordCredentialBuilder()
      .clientId(clientId)
      .username(username)
      .password(password)
      .build()
    // Any other method, including a null one, makes construction fail before any client is built.
    case _ => throw new Exception(s"Authentication method '$authMethod' not supported")
  }

  /**
   * Authenticated separately from the resource manager; only the activity-log printer uses it.
   */
  val activityLogs = MonitorManager
    .authenticate(credentials, profile)
    .activityLogs

  val configurable: AzureResourceManager.Configurable = AzureResourceManager
    .configure()

  val azure: AzureResourceManager = configurable
    .withLogLevel(HttpLogDetailLevel.BASIC)
    .authenticate(credentials, profile)
    .withSubscription(subscriptionId)

  val deployments: Deployments = azure.deployments()

  val resourceGroups: ResourceGroups = azure.resourceGroups()
  val manager = ContainerServiceManager.authenticate(credentials, profile)
  /**
   * The cast exposes the fluent managed-clusters client, which offers listClusterAdminCredentials.
   */
  val managedClusters: ManagedClustersClient =manager.serviceClient().asInstanceOf[ContainerServiceManagementClient].getManagedClusters

  def getClusterAdminCredentials(resourceGroupName: String, kubernetesClusterName: String) : String ={
    val adminCreds: CredentialResultsInner = managedClusters.listClusterAdminCredentials(resourceGroupName, kubernetesClusterName)
    // Only the first returned kubeconfig is used. Its bytes are decoded with the platform default
    // charset.
    return new String(adminCreds.kubeconfigs.get(0).value)

  }


  def listResourcesByGroup(resourceGroupName: String): ArrayList[GenericResource] = {
    val list = new ArrayList[GenericResource]()
    // Iterating the paged result fetches every page, and the results are copied into a plain
    // ArrayList for the caller.
    val genericResourceItr = azure.genericResources().listByResourceGroup(resourceGroupName).iterator()
    while (genericResourceItr.hasNext) {
      list.add(genericResourceItr.next())
    }
    list
  }

  def resourceGroupExists(resourceGroupName: String): Boolean = {
    resourceGroups.contain(resourceGroupName)
  }

  def createResourceGroup(resourceGroupName: String, region: String): Unit = {
    resourceGroups
      .define(resourceGroupName)
      .withRegion(region)
      .create()
  }

  def createResourceGroupWithTags(resourceGroupName: String, region: String, tags: util.Map[String, String]): Unit = {
    resourceGroups
      .define(resourceGroupName)
      .withRegion(region)
      .withTags(tags)
      .create()
  }

  def getResourceGroup(resourceGroupName: String): ResourceGroup = {
    resourceGroups.getByName(resourceGroupName)
  }

  def deleteResourceGroup(resourceGroupName: String): Unit = {
    // Starts the deletion and returns without waiting for it to finish.
    resourceGroups.beginDeleteByName(resourceGroupName)
  }

  def deployResourceGroupTemplate(resourceGroupName: String,
                                  deploymentName: String,
                                  templateJson: String,
                                  parameters: String,
                                  deploymentMode: String): Unit = {
    // The match is exact and case-sensitive, so "incremental" or a null value selects COMPLETE
    // mode.
    val mode = if (deploymentMode == "Incremental") DeploymentMode.INCREMENTAL else DeploymentMode.COMPLETE
    deployments.define(deploymentName)
      .withExistingResourceGroup(resourceGroupName)
      .withTemplate(templateJson)
      .withParameters(parameters)
      .withMode(mode)
      .beginCreate()
  }

  def loadTemplate(templatePath: String): String = {
    // Parses and re-serialises the JSON, so a missing file or invalid JSON throws here rather than
    // at deploy time.
    new ObjectMapper().readTree(new java.io.FileInputStream(templatePath)).toPrettyString
  }

  def deploymentExists(resourceGroupName: String, deploymentName: String): Boolean = {
    deployments.checkExistence(resourceGroupName, deploymentName)
  }

  def getFailedDeploymentOperations(deploymentName: String): java.util.List[String] = {
    val deployment: Deployment = deployments.getByName(deploymentName)
    if (deployment != null) {
      // Compares the provisioning state case-insensitively and formats each failed operation as
      // "statusCode : statusMessage ".
      deployment.deploymentOperations().list().asScala.filter(dep => dep.provisioningState().toLowerCase() == "failed")
        .map(op => op.statusCode() + " : " + op.statusMessage() + " ").toList.asJava
    } else {
      new util.ArrayList[String]()
    }
  }

  def getDeploymentState(deploymentName: String): String = {
    var deployment: Deployment = null
    // Scans every deployment visible to the subscription. If several share the name, the last one
    // listed wins.
    for (deploy <- deployments.list().iterator().asScala) {
      if (deploy.name() == deploymentName) {
        deployment = deploy
      }
    }
    if (deployment != null) {
      deployment.provisioningState()
    } else {
      // Returns null when no deployment has that name.
      null
    }
  }

  def captureDeploymentOutput(deploymentName: String): Any = {
    var deployment: Deployment = null
    for (deploy <- deployments.list().iterator().asScala) {
      if (deploy.name() == deploymentName) {
        deployment = deploy
      }
    }
    // Returns the raw outputs object, or null if there is no such deployment or it has no outputs.
    if (deployment != null && deployment.outputs() != null) {
      deployment.outputs()
    } else {
      null
    }
  }

  /**
   * Returns the id to pass back as lastId on the next call. For example, if the query yields E3,
   * E2 and E1 with lastId set to E1's id, then E2 and E3 are logged and E3's id is returned. If
   * nothing new arrives, lastId comes back unchanged.
   */
  def printResourceGroupActivityLogs(resourceGroupName: String, lastId: String, context: ExecutionContext): String = {

    val list = ListBuffer.empty[com.azure.resourcemanager.monitor.models.EventData]

    // Collects the events of the last six hours, newest first, up to the last one already printed
    def newLogs: Unit = {
      for (eventData <- activityLogs.defineQuery()
        .startingFrom(OffsetDateTime.now().minusHours(6))
        .endsBefore(OffsetDateTime.now())
        .withAllPropertiesInResponse()
        .filterByResourceGroup(resourceGroupName)
        .execute().iterator().asScala) {
        if(lastId != null && lastId == eventData.id()){
          // Leaves newLogs at the first already-printed event. If lastId is null or outside the
          // window, every event in the window is collected.
          return
        }
        list += eventData
      }
    }

    newLogs
    // Reversed so the output reads oldest to newest.
    for (eventData <- list.reverse) {
      context.logOutput(eventData.eventTimestamp.toString + ": " + eventData.operationName.localizedValue + " | " + eventData.status.localizedValue)
    }
    if(list.headOption.isDefined){
      // The head is the first event the query returned, i.e. the newest one.
      list.headOption.get.id()
    }else {
      lastId
    }
  }

  // A Python None attribute counts as missing
  def getAttr(obj: PyObject, attrName: String, defaultValue: String = null): String = {
    // When an attribute is found, its string form is returned; otherwise defaultValue is used,
    // which is null unless a default is passed.
    val attr = obj.__findattr__(attrName)
    if (attr != null && (attr.toString eq "None")) {
      defaultValue
    } else {
      if (attr != null) {
        attr.toString
      } else {
        defaultValue
      }
    }
  }

  def deleteResourceGroupTemplateResource(resourceGroupName: String,
                                          providerNamespace: String,
                                          resourceType: String,
                                          resourceName: String,
                                          deploymentName: String,
                                          context: ExecutionContext): Unit = {
    context.logOutput("Deleting Resource " + resourceName + "from deployment " + deploymentName)
    // The lookup supplies the provider namespace, parent path and API version that delete
    // requires. It fails if the resource does not exist.
    val genericResource = azure.genericResources().get(resourceGroupName, providerNamespace, resourceType, resourceName)
    azure.genericResources().delete(
      resourceGroupName,
      genericResource.resourceProviderNamespace,
      genericResource.parentResourcePath,
      resourceType,
      resourceName,
      genericResource.apiVersion
    )
    context.logOutput("Resource " + resourceName + "from deployment " + deploymentName + "deleted")

  }

}
