/*
 * Presents keys stored in AWS Secrets Manager secrets as a dictionary, delegating all reads and
 * merging to the referenced Server.
 */
package com.torrotro.deployit.plugin.aws.secretmanager

import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.ENVIRONMENTS
import com.torrotro.deployit.plugin.api.udm.{AbstractDictionary, Metadata, Property, TypeIcon}
import java.util

import scala.beans.BeanProperty
import scala.jdk.CollectionConverters._

@Metadata(
  root = ENVIRONMENTS,
  description = "An AWS Secrets Manager Dictionary which contains variable IDs in which secrets are stored."
)
@TypeIcon("icons/types/udm.Dictionary.svg")
class Dictionary extends AbstractDictionary {

  @Property(label = "AWS Secrets Manager", description = "")
  @BeanProperty var awsSecretsManager: Server = _

  @Property(label = "Secret Names",
    description = "A list of secret names in which key-value pairs are stored.")
  @BeanProperty var secretNames: util.List[String] = _

  /**
   * All listed secrets are read, even after a match, and the first value in list order wins: if
   * secrets a and b both hold k, the result comes from a. Null means no secret had the key.
   */
  override def getValue(secretKey: String): String = {
    secretNames.asScala.flatMap(
      secretName => awsSecretsManager.readSecretValue(secretName, secretKey)
    ).headOption.orNull
  }

  override def getEntries(): util.Map[String, String] = awsSecretsManager.getEntries(secretNames)
}
