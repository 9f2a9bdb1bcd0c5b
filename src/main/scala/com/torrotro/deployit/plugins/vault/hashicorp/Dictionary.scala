/*
 * Resolves dictionary entries from Vault: each value lookup walks the configured secret paths in
 * list order against the chosen server, and a control task builds one step that reads every key
 * under those paths. Both vaultServer and secretPaths start null and must be set before any method
 * runs.
 */
package com.torrotro.deployit.plugins.vault.hashicorp

import java.util
import com.torrotro.deployit.plugin.api.flow.Step
import com.torrotro.deployit.plugin.api.udm.{AbstractDictionary, ControlTask, Metadata, Property, TypeIcon}
import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.ENVIRONMENTS
import com.torrotro.deployit.plugins.vault.hashicorp.steps.ReadAllKeysFromVaultPathsStep

import scala.beans.BeanProperty

@Metadata(
  root = ENVIRONMENTS,
  description = "A Hashicorp Vault Dictionary which contains paths to secrets where key-value pairs are stored."
)
@TypeIcon("icons/types/udm.Dictionary.svg")
class Dictionary extends AbstractDictionary {

  import scala.jdk.CollectionConverters._

  @Property(
    label = "Vault server",
    description = "Hashicorp Vault Server which will be used to get properties"
  )
  @BeanProperty
  var vaultServer: Server = _

  @Property(
    label = "Secret paths",
    description = "A list of secret paths to where key-value pairs are stored."
  )
  @BeanProperty
  var secretPaths: util.List[String] = _

  /**
   * Buffer.flatMap is strict, so every path is queried before the first hit in list order is kept;
   * the result is null when no path holds the key.
   */
  override def getValue(key: String): String =
    secretPaths
      .asScala
      .flatMap(path => vaultServer.readSecretValue(path, key))
      .headOption
      .orNull

  override def getEntries(): util.Map[String, String] =
    vaultServer.getEntries(secretPaths)

  @ControlTask(label = "Read keys", description = "Read all secrets from secretPaths property and print all found keys.")
  def readSecrets(): util.List[Step] =
    util.Arrays.asList(new ReadAllKeysFromVaultPathsStep(this, vaultServer.operations))

}
