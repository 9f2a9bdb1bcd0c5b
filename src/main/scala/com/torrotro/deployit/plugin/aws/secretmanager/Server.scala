/*
 * Holds the connection settings for AWS Secrets Manager and reads secrets through an operations
 * object that wraps an SDK client. Each read fetches the secret string. It parses that string as a
 * JSON object of string pairs when it starts with a brace, and otherwise stores it under the
 * secret's own name. Failures are logged and become None, so callers see a missing secret rather
 * than an exception.
 */
package com.torrotro.deployit.plugin.aws.secretmanager

import com.google.gson.Gson
import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.CONFIGURATION
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem
import com.torrotro.deployit.plugin.api.udm.{Metadata, Property, TypeIcon}
import com.torrotro.deployit.plugin.aws.MarkerAwsContainer
import grizzled.slf4j.Logger
import java.util
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueRequest

import scala.beans.BeanProperty
import scala.collection.mutable
import scala.jdk.CollectionConverters._

@Metadata(
  root = CONFIGURATION,
  description = "A connection to AWS Secret Server"
)
@TypeIcon("icons/types/lock.svg")
class Server extends BaseConfigurationItem {

  /**
   * Built on first read and reused for every later read through this Server.
   */
  lazy private[aws] val operations = {
    new AwsSecretsManagerOperationsProvider(this, AwsSecretsServerConnector.operations(this))
  }

  @Property(description = "AWS Cloud connection configuration", required = true, asContainment = false)
  @BeanProperty var awsCloud: MarkerAwsContainer = _

  @Property(description = "Name of the secret as specified in AWS SecretsManager", required = true)
  @BeanProperty var secretName: String = _

  @Property(description = "AWS Region", required = true)
  @BeanProperty var region: String = _

  @Property(description = "URL of the Secrets Manager endpoint; empty for the region's", required = false)
  @BeanProperty var endpoint: String = _

  private[aws] def readSecretValue(secretName: String, secretKey: String): Option[String] = operations.readSecretValue(secretName, secretKey)

  private[aws] def getEntries(secretNames: util.List[String]): util.Map[String, String] = {
    val secretsFound = secretNames.asScala.flatMap(secretName => operations.readSecret(secretName))
    // Secrets that failed to read are already dropped, and this guard keeps reduce off an empty
    // list, where it would throw. With A = {k:1, x:2} and B = {k:3}, B ++ A gives {k:1, x:2}.
    if (secretsFound.nonEmpty) {
      // merged in reverse so that keys of earlier secrets win over later ones
      secretsFound.reverse.reduce(_ ++ _).asJava
    } else {
      new util.HashMap[String, String]()
    }
  }
}

class AwsSecretsManagerOperationsProvider(awsSecretsManager: Server, @transient var client: AwsSecretsManagerClient) extends Serializable {

  @transient lazy private val logger = Logger(getClass)

  /**
   * Returns None both when the secret cannot be read and when it lacks the key.
   */
  private[aws] def readSecretValue(secretName: String, secretKey: String): Option[String] = {
    readSecret(secretName) match {
      case Some(secret) => secret.get(secretKey)
      case _ => None
    }
  }

  private[aws] def readSecret(secretName: String): Option[mutable.Map[String, String]] = {
    try {
      // The client is transient, so after deserialization it is null and is rebuilt here from the
      // Server settings.
      if (client == null) client = AwsSecretsServerConnector.operations(awsSecretsManager)
      val response = client.resourceClient.getSecretValue(GetSecretValueRequest.builder().secretId(secretName).build())
      val secretString = response.secretString()
      var secretMap: util.HashMap[String, String] = new java.util.HashMap[String, String]()
      // JSON secrets hold key-value pairs; a plain secret is stored under its own name
      if (secretString.startsWith("{")) {
        secretMap = new Gson().fromJson(secretString, classOf[util.HashMap[String, String]])
      } else {
        secretMap.put(secretName, secretString)
      }
      Option(secretMap.asScala)
    }
    catch {
      // Any exception, including SDK errors for unknown names or denied access, is logged with its
      // stack trace.
      case e: Exception =>
        logger.error(e.getMessage, e)
        None
    }
  }
}

case class AwsSecretsManagerClient(ci: Server) extends Serializable {
  /**
   * Built lazily, so a bad credential or proxy setting only fails when a read or health check
   * first touches it.
   */
  lazy val resourceClient =
    new SecretManagerHelper(
      ci.awsCloud.getProperty("accesskey").asInstanceOf[String],
      ci.awsCloud.getProperty("accessSecret").asInstanceOf[String],
      ci.awsCloud.getProperty("sessionToken").asInstanceOf[String],
      ci.region,
      ci.awsCloud.getProperty("proxyProtocol").asInstanceOf[String],
      ci.awsCloud.getProperty("proxyHost").asInstanceOf[String],
      ci.awsCloud.getProperty("proxyPort").asInstanceOf[Int],
      ci.awsCloud.getProperty("proxyUser").asInstanceOf[String],
      ci.awsCloud.getProperty("proxyPassword").asInstanceOf[String]
    ).withEndpoint(ci.endpoint).createClient()
}

object AwsSecretsServerConnector {
  /**
   * Returns a new wrapper on every call, and nothing is cached, so each caller builds its own SDK
   * client.
   */
  def operations(awsSecretsManager: Server): AwsSecretsManagerClient = {
    AwsSecretsManagerClient(awsSecretsManager)
  }
}
