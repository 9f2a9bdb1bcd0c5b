/*
 * Resolves lookup keys against the one secret named on the referenced Server, and reports health
 * by whether an AWS client can be built.
 */
package com.torrotro.deployit.plugin.aws.secretmanager

import com.torrotro.deployit.plugin.api.udm._
import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.CONFIGURATION
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem

import scala.beans.BeanProperty

@Metadata(
  root = CONFIGURATION,
  description = "An AWS Secrets Manager LookupValueProvider that does lookup values in connected AWS Server."
)
class LookupValueProvider extends BaseConfigurationItem with com.torrotro.deployit.plugin.api.udm.lookup.LookupValueProvider {

  @Property(label = "Aws Secrets Manager", description = "")
  @BeanProperty var awsSecretsManager: Server = _

  /**
   * A missing secret, a failed read or an absent key all give null.
   */
  override def lookup(key: String, password: Boolean): String = {
    awsSecretsManager.readSecretValue(awsSecretsManager.secretName, key).orNull
  }

  override def isHealthy(): Boolean = {
    try {
      // Touching resourceClient forces the SDK client to be built, then closes it, so health means
      // only that building it did not throw.
      val client = AwsSecretsServerConnector.operations(awsSecretsManager).resourceClient
      (client: Any) match {
        case c: AutoCloseable => c.close()
        case _ =>
      }
      true
    } catch {
      case _: Exception => false
    }
  }

}
