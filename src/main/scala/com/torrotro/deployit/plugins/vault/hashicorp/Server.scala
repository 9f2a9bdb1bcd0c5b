/*
 * Holds the settings of a connection to a Vault server as a configuration item and builds from
 * them, on first use, one VaultTemplate wrapped in a VaultOperationsProvider. The template logs in
 * with AppRole when a role ID is set and with the token otherwise, and it sends the namespace
 * header when a namespace is set. Secret reads, the entry map and both control-task steps go
 * through that one provider. The provider splits a secret path into a secret-engine mount and a
 * key path, picks the KV backend version, and returns the secret's data as strings.
 */
package com.torrotro.deployit.plugins.vault.hashicorp

import com.torrotro.deployit.plugin.api.flow.Step
import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.CONFIGURATION
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem
import com.torrotro.deployit.plugin.api.udm.{ControlTask, Metadata, Property, TypeIcon}
import com.torrotro.deployit.plugin.api.validation.Regex
import com.torrotro.deployit.plugins.vault.hashicorp.auth.model.AppRole
import com.torrotro.deployit.plugins.vault.hashicorp.auth.service.AppRoleAuthenticationService
import com.torrotro.deployit.plugins.vault.hashicorp.steps.{CheckVaultConnectionStep, ReadSecretFromVaultStep}
import org.springframework.vault.authentication.{SimpleSessionManager, TokenAuthentication}
import org.springframework.vault.client.{RestTemplateBuilder, VaultEndpoint}
import org.springframework.vault.core.VaultTemplate
import org.springframework.vault.support.VaultHealth

import java.net.URI
import java.util
import scala.beans.BeanProperty
import scala.jdk.CollectionConverters._

@Metadata(root = CONFIGURATION, description = "A connection to Hashicorp Vault Server")
@TypeIcon("icons/types/lock.svg")
class Server extends BaseConfigurationItem {

  /**
   * Becomes the endpoint URI of the template and is also handed to the AppRole login, so it is
   * read when the provider is first built.
   */
  @Property(description = "Address of the Vault server (e.g. http://vault:8200)")
  @Regex(pattern = "https?://.*", message = "The address must be a valid HTTP(S) URL (value: %s)")
  @BeanProperty
  var serverAddress: String = _

  /**
   * Only read when roleId is null or empty.
   */
  @Property(description = "Token to authenticate with when no AppRole role ID is given", password = true, required = false)
  @BeanProperty
  var token: String = _

  @Property(label = "AppRole path", description = "Mount path of the AppRole auth method", required = false, defaultValue = "approle")
  @BeanProperty
  var appRolePath: String = _

  @Property(label = "AppRole name", required = false)
  @BeanProperty
  var appRole: String = _

  @Property(label = "Role ID", description = "AppRole role ID; when given, AppRole authentication is used", required = false)
  @BeanProperty
  var roleId: String = _

  @Property(label = "Secret ID", description = "AppRole secret ID", password = true, required = false)
  @BeanProperty
  var secretId: String = _

  @Property(label = "Namespace", description = "Vault namespace (Enterprise)", required = false)
  @BeanProperty
  var nameSpace: String = _

  /**
   * Mount paths are matched as prefixes of secret paths in readSecret, and a trailing slash on a
   * mount path is ignored.
   */
  @Property(label = "Secret engines", description = "Key-Value secret engines with their backend version", required = false, asContainment = true)
  @BeanProperty
  var secretEngines: util.List[SecretEngine] = new util.ArrayList()

  /**
   * Built from the field values as they are at first access; later changes to the fields do not
   * reach a template that is already made.
   */
  @transient private lazy val ops = new VaultOperationsProvider(this, {
    // An empty role ID counts as none: a roleId of "" selects token authentication.
    val auth = if (roleId != null && roleId.nonEmpty)
      new AppRoleAuthenticationService(new AppRole(appRolePath, appRole, roleId, secretId, serverAddress, nameSpace)).clientAuthentication()
    else new TokenAuthentication(token)
    // URI.create fails on a null or malformed address, so a bad serverAddress shows up at the
    // first Vault call.
    val rest = RestTemplateBuilder.builder.endpoint(VaultEndpoint.from(URI.create(serverAddress)))
    new VaultTemplate(if (nameSpace != null && nameSpace.nonEmpty) rest.defaultHeader("X-Vault-Namespace", nameSpace) else rest, new SimpleSessionManager(auth))
  })

  /** One template per server instance, built on first use, so the session token is reused. */
  private[hashicorp] def operations(): VaultOperationsProvider = ops

  private[hashicorp] def readSecretValue(path: String, key: String): Option[String] = ops.readSecretValue(path, key)

  /**
   * A path whose secret is missing adds nothing. Example: paths [a, b] that both hold key k are
   * reversed to [b, a] and folded from the left, so a's value for k overwrites b's.
   */
  private[hashicorp] def getEntries(secretPaths: util.List[String]): util.Map[String, String] =
    // earlier paths win on a duplicate key
    secretPaths.asScala.reverse.flatMap(ops.readSecret(_)).foldLeft(Map.empty[String, String])(_ ++ _).asJava

  @ControlTask(label = "Check connection")
  def checkConnection(): util.List[Step] = util.Arrays.asList(CheckVaultConnectionStep(ops))

  @ControlTask(label = "Read secret", parameterType = "secrets.hashicorp.vault.ReadSecretParameters")
  def readSecret(params: ReadSecretParameters): util.List[Step] = util.Arrays.asList(ReadSecretFromVaultStep(params, ops))
}

/** Vault calls of one server; a path is "engine/secret", the engine's KV version comes from the server's secret engines. */
class VaultOperationsProvider(server: Server, @transient template: VaultTemplate) extends Serializable {

  def serverAddress: String = server.serverAddress

  def health: VaultHealth = template.opsForSys().health()

  /**
   * Example: with engines "secret/" and "secret/team", the path "secret/team/db" matches both, and
   * the longer one, "secret/team", becomes the mount, leaving "db" as the key path. When no engine
   * matches, "kv/app" falls back to its first segment, "kv".
   */
  def readSecret(path: String, kvBackendVersion: KeyValueBackendVersion = null): Option[Map[String, String]] = {
    val engine = server.secretEngines.asScala.map(_.path.stripSuffix("/")).filter(e => path.startsWith(e + "/"))
      .maxByOption(_.length).getOrElse(path.takeWhile(_ != '/'))
    // the parameter's version, else the engine's, else versioned (KV 2)
    val version = Option(kvBackendVersion)
      .orElse(server.secretEngines.asScala.find(_.path.stripSuffix("/") == engine).flatMap(e => Option(e.kvBackendVersion)))
      .getOrElse(KeyValueBackendVersion.VERSIONED)
    // Drops the mount and its slash from the path. A null response or null data gives None, and
    // each value is turned to text with String.valueOf.
    Option(template.opsForKeyValue(engine, version.getKeyValueBackend).get(path.drop(engine.length + 1)))
      .flatMap(r => Option(r.getData)).map(_.asScala.map { case (k, v) => k -> String.valueOf(v) }.toMap)
  }

  /**
   * None when the secret is missing or has no such key.
   */
  def readSecretValue(path: String, key: String, kvBackendVersion: KeyValueBackendVersion = null): Option[String] =
    readSecret(path, kvBackendVersion).flatMap(_.get(key))
}
