/*
 * Holds the settings for a Conjur connection and reads secrets through it, using one of three
 * login modes: JWT, client certificate, or username/password or host key. A read on Server goes to
 * the lazily built ConjurOperationsProvider, which prefixes the variable id with the policy path
 * and calls ConjurClient.retrieveSecretValue. That method checks the fields the chosen mode needs,
 * then hands off to the JWT client, the certificate client or a cached ResourceClient. Any failure
 * during a read is logged and becomes None. When both isJwt and isClientCert are set, JWT wins
 * everywhere.
 */
package com.torrotro.deployit.plugins.cyberark.conjur

import java.net.URI
import java.util
import java.util.{Arrays, HashMap}

import com.torrotro.deployit.plugin.api.flow.Step
import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.CONFIGURATION
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem
import com.torrotro.deployit.plugin.api.udm.{ControlTask, Metadata, Property, TypeIcon}
import com.torrotro.deployit.plugin.api.validation.Regex
import com.torrotro.deployit.plugins.cyberark.conjur.steps.CheckConjurConnectionStep
import com.cyberark.conjur.api.{Credentials, Endpoints}
import com.cyberark.conjur.api.clients.ResourceClient
import grizzled.slf4j.Logger
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}
import scala.beans.BeanProperty
import scala.jdk.CollectionConverters._

@Metadata(root = CONFIGURATION, description = "A connection to Cyberark Conjur")
@TypeIcon(value = "icons/types/lock.svg")
class Server extends BaseConfigurationItem {

  /**
   * Built on first access and reused. The wrapped ConjurClient reads JWT and certificate settings
   * from this Server on every call, but its basic-auth ResourceClient is fixed once it has been
   * built.
   */
  private[cyberark] lazy val operations: ConjurOperationsProvider = new ConjurOperationsProvider(this, ConjurServerConnector.operations(this))

  /**
   * ConjurClient appends "/authn" and "/secrets/..." directly, so an address ending in a slash
   * produces a double slash in those URIs.
   */
  @Property(description = "Address of Conjur Server (e.g. http://conjur:8080)", required = true)
  @Regex(pattern = "https?://.*", message = "The address must be a valid HTTP(S) URL (value: %s)")
  @BeanProperty
  var serverAddress: String = _

  @Property(description = "ID of the Conjur account holding the secrets.", required = true)
  @BeanProperty
  var account: String = _

  /**
   * Username and password are used only when hostName and hostApiKey are both null; any other mix
   * of the four fields sends empty credentials.
   */
  @Property(description = "Username", required = false)
  @BeanProperty
  var username: String = _

  @Property(description =  "API Key", password = true, required = false)
  @BeanProperty
  var password: String = _

  /**
   * Host credentials are used only when username and password are both null, and the login name
   * becomes "host/" followed by hostName.
   */
  @Property(description = "Host name", required = false)
  @BeanProperty
  var hostName: String = _

  @Property(description = "Host api key", password = true, required = false)
  @BeanProperty
  var hostApiKey: String = _

  // JWT Authentication Properties
  @Property(label = "Is JWT", description = "JWT authentication for Conjur connection", required = false)
  @BeanProperty
  var isJwt: Boolean = _

  @Property(label = "JWT Service ID", required = false)
  @BeanProperty
  var jwtServiceId: String = _

  // Option 1: Read JWT token from file
  @Property(label = "JWT Token File Path", description = "Path to a file containing the JWT token (read at runtime). Takes precedence over IDP integration. Useful for auto-rotating tokens (e.g., Kubernetes service account tokens at /var/run/secrets/kubernetes.io/serviceaccount/token).", required = false)
  @BeanProperty
  var jwtTokenFilePath: String = _

  // Option 2: IDP Integration - Fetch JWT from OAuth provider
  @Property(label = "Client ID", description = "OAuth2 Client ID for IDP authentication", required = false)
  @BeanProperty
  var jwtClientId: String = _

  /**
   * The IDP option counts as configured only when Client ID, Client Secret and Token URL are all
   * non-empty; a non-empty token file path overrides it.
   */
  @Property(label = "Client Secret", description = "OAuth2 Client Secret for IDP authentication", password = true, required = false)
  @BeanProperty
  var jwtClientSecret: String = _

  @Property(label = "Token URL", description = "IDP token endpoint URL", required = false)
  @BeanProperty
  var jwtTokenUrl: String = _

  /**
   * Not checked by validateMandatoryField and passed through as is, even when null.
   */
  @Property(label = "Scope", description = "OAuth2 scope for IDP token request", required = false)
  @BeanProperty
  var jwtScope: String = _

  /**
   * Also passed to the certificate client, not only to the JWT calls.
   */
  @Property(label = "Skip TLS/SSL", description = "Skip TLS/SSL certificate verification for JWT token fetch from IDP, Conjur authentication calls using JWT, and client certificate operations. Required when using self-signed certificates.", required = false, defaultValue = "false")
  @BeanProperty
  var skipTLS: Boolean = _

  // Client Certificate Authentication Properties
  @Property(label = "Is Client Certificate", description = "Client Certificate authentication for Conjur connection", required = false, hidden = true)
  @BeanProperty
  var isClientCert: Boolean = _

  /**
   * Must be non-null when isClientCert is set and isJwt is not.
   */
  @Property(label = "Client Keystore", description = "PKCS12 or JKS keystore containing the client certificate and private key.", required = false, hidden = true)
  @BeanProperty
  var clientKeystore: ClientKeystore = _

  @Property(label = "Client Certificate Service ID", required = false, hidden = true)
  @BeanProperty
  var certServiceId: String = _

  @Property(label = "Client Certificate Host ID", description = "Full host identity as registered in Conjur", required = false, hidden = true)
  @BeanProperty
  var certHostId: String = _

  @Property(description = "Policy paths for Conjur server. Used to prefix different variable paths.", asContainment = true)
  @BeanProperty
  var policyPaths: java.util.List[Policy] = new util.ArrayList()

  /**
   * Returns a single step that carries this Server.
   */
  @ControlTask(label = "Check connection")
  def checkConnection(): java.util.List[Step] = Arrays.asList[Step](new CheckConjurConnectionStep(this))

  /**
   * JWT rules are checked first, certificate rules only when isJwt is false, and the basic mode
   * has no checks. Example: isJwt true, service id set, empty file path, Client ID and Secret set
   * but Token URL null; the second require throws IllegalArgumentException.
   */
  private[cyberark] def validateMandatoryField(): Unit = {
    if (isJwt) {
      require(Option(jwtServiceId).exists(_.nonEmpty), "JWT authentication requires 'Service ID' to be configured.")
      val hasFilePath = Option(jwtTokenFilePath).exists(_.nonEmpty)
      val hasIdpConfig = Option(jwtClientId).exists(_.nonEmpty) &&
                         Option(jwtClientSecret).exists(_.nonEmpty) &&
                         Option(jwtTokenUrl).exists(_.nonEmpty)
      require(hasFilePath || hasIdpConfig, "JWT authentication requires either 'JWT Token File Path' or full IDP configuration (Client ID, Client Secret, Token URL).")
    } else if (isClientCert) {
      require(Option(certServiceId).exists(_.nonEmpty), "Client Certificate authentication requires 'Service ID' to be configured.")
      require(Option(certHostId).exists(_.nonEmpty), "Client Certificate authentication requires 'Host ID' to be configured.")
      require(clientKeystore != null, "Client Certificate authentication requires a 'Client Keystore' to be configured.")
    }
  }

  /**
   * Reads the whole file as UTF-8 and trims it, which drops a trailing newline. Any failure, such
   * as a missing file or no read permission, is rethrown as IllegalStateException naming the path.
   */
  private[cyberark] def readTokenFromFile(filePath: String): String = {
    try {
      new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8).trim()
    } catch {
      case e: Exception =>
        throw new IllegalStateException(s"Failed to read JWT token from file: $filePath", e)
    }
  }

  /**
   * Validates first, then follows the same choice as ConjurClient.retrieveSecretValue, where a
   * token file path wins over IDP settings. Results are discarded. The basic branch builds the
   * resource client of a new ConjurClient, not the one cached in operations.
   */
  private[cyberark] def authenticate(): Unit = {
    validateMandatoryField()
    if (isJwt) {
      if (Option(jwtTokenFilePath).exists(_.nonEmpty)) {
        JwtConjurClient.authenticateWithJWT(serverAddress, account, jwtServiceId, readTokenFromFile(jwtTokenFilePath), skipTLS)
      } else {
        JwtConjurClient.authenticateWithJWT(serverAddress, account, jwtServiceId, jwtClientId, jwtClientSecret, jwtTokenUrl, jwtScope, skipTLS)
      }
    } else if (isClientCert) {
      CertificateConjurClient.authenticate(serverAddress, account, certServiceId, certHostId, skipTLS, clientKeystore)
    } else {
      ConjurServerConnector.operations(this).resourceClient
    }
  }

  /**
   * Returns None when the lookup failed or the client returned null.
   */
  private[cyberark] def readSecretValue(policyPath: String, secretPath: String): Option[String] = {
    operations.readSecretValue(policyPath, secretPath)
  }

  private[cyberark] def getEntries(policyPath: String, secretPaths: java.util.List[String]): java.util.Map[String, String] = {
    // Each found path gives a one-entry map keyed by the unprefixed path; paths that fail or are
    // missing are dropped.
    val secretsFound = secretPaths.asScala.flatMap(path => operations.readSecret(policyPath, path))
    // The empty case needs its own branch because reduce throws on an empty collection.
    if (secretsFound.nonEmpty) {
      // Example: paths [a, b] both found gives [Map(b), Map(a)] after reverse, merged into one map
      // with keys b and a.
      secretsFound.reverse.reduce(_ ++ _).asJava
    } else {
      new HashMap[String, String]()
    }
  }
}

/**
 * The client is transient, so after deserialization it is null and readSecretValue rebuilds it
 * from conjur.
 */
class ConjurOperationsProvider(conjur: Server, @transient var client: ConjurClient) extends Serializable {

  /**
   * Transient and lazy, so it is recreated after deserialization.
   */
  @transient
  lazy private val logger = Logger(getClass)

  /**
   * Keys the single-entry map by the path as given, not the prefixed id.
   */
  private[cyberark] def readSecret(policyPath: String, path: String): Option[Map[String, String]] = {
    Option(readSecretValue(policyPath, path).map(value =>  Map(path -> value)).orNull)
  }

  private[cyberark] def readSecretValue(policyPath: String, path: String): Option[String] = {
    val prefixedPath = ConjurVariableIdUtils.prefixVariableId(policyPath, path)
    try {
      // Rebuilds the client when it is missing, for example after deserialization.
      if (client == null) client = ConjurServerConnector.operations(conjur)
      Option(client.retrieveSecretValue(prefixedPath))
    } catch {
      // Validation errors, token-file errors and server errors are all logged here and turned into
      // None instead of reaching the caller.
      case ex: Exception =>
        logger.error(ex.getMessage, ex)
        Option(null)
    }
  }
}

case class ConjurClient(ci : Server) {
  lazy val resourceClient = {
      val authnUrl = ci.serverAddress + "/authn"
      val authnUri = URI.create(s"$authnUrl/${ci.account}/")
      val secretsUri = URI.create(String.format(s"${ci.serverAddress}/secrets/${ci.account}/variable"))
      val endpoints = new Endpoints(authnUri, secretsUri)
      // Example: username "u", password "p" and both host fields null give Credentials("u", "p",
      // authnUrl). Setting hostName as well falls through to empty credentials.
      val credentials = (ci.username, ci.password, ci.hostName, ci.hostApiKey) match {
        case (username, password,  null, null) => new Credentials(username, password, authnUrl)
        case (null, null, hostName, apiKey) => new Credentials("host/" + hostName, apiKey, authnUrl)
        case (_, _, _, _) => new Credentials("", "", authnUrl)
      }

    new ResourceClient(credentials, endpoints)
  }

  /**
   * Validates on every call and re-reads the token file each time, so a token rotated on disk is
   * picked up by the next read.
   */
  def retrieveSecretValue(variableId: String): String = {
    ci.validateMandatoryField()
    if (ci.isJwt) {
      // JWT Authentication - supports both file-based and IDP-based token acquisition
      if (Option(ci.jwtTokenFilePath).exists(_.nonEmpty)) {
        // Option 1: Read JWT token from file (useful for auto-rotating tokens like Kubernetes service accounts)
        JwtConjurClient.retrieveSecret(
          ci.serverAddress, ci.account, ci.jwtServiceId,
          ci.readTokenFromFile(ci.jwtTokenFilePath), variableId, ci.skipTLS
        )
      } else {
        // Option 2: Fetch JWT from IDP
        JwtConjurClient.retrieveSecret(
          ci.serverAddress, ci.account, ci.jwtServiceId,
          ci.jwtClientId, ci.jwtClientSecret, ci.jwtTokenUrl, ci.jwtScope,
          variableId, ci.skipTLS
        )
      }
    } else if (ci.isClientCert) {
      // Client Certificate Authentication
      CertificateConjurClient.retrieveSecret(
        ci.serverAddress, ci.account, ci.certServiceId, ci.certHostId,
        ci.skipTLS, ci.clientKeystore, variableId
      )
    } else {
      // Username/Password or Host Authentication
      resourceClient.retrieveSecret(variableId)
    }
  }
}

object ConjurServerConnector {
  /**
   * Returns a new ConjurClient on each call, so each caller gets its own lazily built
   * ResourceClient.
   */
  def operations(conjur : Server) = ConjurClient(conjur)
}
