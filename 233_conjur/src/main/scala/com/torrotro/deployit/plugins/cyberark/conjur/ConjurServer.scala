/*
 * Holds the connection settings for one Conjur account and serves the secret reads that policies
 * route to it. Each read goes through a single operations provider, which is built from this item
 * and its connector on first use and then reused. getEntries turns the per-variable results into
 * one Java map, and the control task hands this item to a connection-check step.
 */
package com.torrotro.deployit.plugins.cyberark.conjur

import java.util

import com.torrotro.deployit.plugin.api.flow.Step
import com.torrotro.deployit.plugin.api.udm._
import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem
import com.torrotro.deployit.plugin.api.validation.Regex
import com.torrotro.deployit.plugins.cyberark.conjur.steps.CheckConjurConnectionStep

import scala.beans.BeanProperty
import scala.collection.JavaConverters._

@Metadata(root = ConfigurationItemRoot.CONFIGURATION,
  description = "A connection to Cyberark Conjur")
@TypeIcon("icons/types/lock.svg")
class ConjurServer extends BaseConfigurationItem {

  @Property(description = "Address of Conjur Server (e.g. http://conjur:8080)", required = true)
  @Regex(pattern = "https?://.*", message = "The address must be a valid HTTP(S) URL (value: %s)")
  @BeanProperty
  var serverAddress: String = _

  @Property(description = "ID of the Conjur account holding the secrets.", required = true)
  @BeanProperty
  var account: String = _

  @Property(description = "Username", required = false)
  @BeanProperty
  var username: String = _

  @Property(password = true, description = "User password or private key", required = false)
  @BeanProperty
  var password: String = _

  @Property(description = "Host name", required = false)
  @BeanProperty
  var hostName: String = _

  @Property(password = true, description = "Host api key", required = false)
  var hostApiKey: String = _

  @Property(
    description = "Policy paths for Conjur server. Used to prefix different variable paths.",
    asContainment = true
  )
  @BeanProperty
  var policyPaths: util.List[ConjurPolicy] = new util.ArrayList[ConjurPolicy]()

  @ControlTask(label = "Check connection")
  def checkConnection(): util.List[Step] = util.Arrays.asList[Step](new CheckConjurConnectionStep(this))

  /**
   * Built on the first readSecretValue or getEntries call, not when the item is loaded, and then
   * shared by later calls.
   */
  private[cyberark] lazy val operations: ConjurOperationsProvider = new ConjurOperationsProvider(this, ConjurServerConnector.operations(this))

  private[cyberark] def readSecretValue(policyPath: String, secretPath: String): Option[String] = {
    operations.readSecretValue(policyPath, secretPath)
  }

  private[cyberark] def getEntries(policyPath: String, secretPaths: util.List[String]): util.Map[String, String] = {
    // flatMap drops variables for which readSecret yields nothing, so those IDs add no entries.
    val secretsFound = secretPaths.asScala.flatMap { secretPath =>
      operations.readSecret(policyPath, secretPath)
    }
    // reduce throws on an empty collection, so an empty HashMap is returned when no variable
    // produced a secret.
    if (secretsFound.nonEmpty) {
      // reversed so that on duplicate keys the earlier variable IDs win
      secretsFound.reverse.reduce(_ ++ _).asJava
    } else {
      new util.HashMap[String, String]()
    }
  }

}
