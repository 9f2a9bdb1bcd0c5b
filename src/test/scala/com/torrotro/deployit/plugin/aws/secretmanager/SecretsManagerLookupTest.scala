/*
 * Boots the local type system and builds an aws.Cloud, then a Secrets Manager Server whose
 * endpoint is the SecretsManagerStandIn url. On that server it builds a LookupValueProvider and a
 * Dictionary, then checks the values each one reads. The SecretsManagerStandIn is closed in
 * finally, so it closes even when an assertion fails.
 */
package com.torrotro.deployit.plugin.aws.secretmanager

import com.torrotro.deployit.booter.local.LocalBooter
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import standin.SecretsManagerStandIn

import scala.jdk.CollectionConverters._

class SecretsManagerLookupTest {

  /**
   * Creates a CI of the named type with id Configuration/<name> and sets each property pair in
   * order. Booting comes first so that getDescriptor can find the type.
   */
  private def ci[T <: ConfigurationItem](name: String, props: (String, AnyRef)*): T = {
    LocalBooter.boot()
    val item = DescriptorRegistry.getDescriptor(name).newInstance[T](s"Configuration/$name")
    props.foreach { case (k, v) => item.setProperty(k, v) }
    item
  }

  @Test def resolvesPlaceholdersFromJsonAndPlainSecrets(): Unit = {
    val aws = new SecretsManagerStandIn("AKIDSTANDIN", Map("app/db" -> """{"user":"scott","password":"aws-pass"}""", "api-key" -> "k3y").asJava)
    try {
      val cloud = ci[ConfigurationItem]("aws.Cloud", "accesskey" -> "AKIDSTANDIN", "accessSecret" -> "s3cret")
      // secretName picks the JSON secret app/db, which is where the lookup provider reads its
      // keys.
      val server = ci[Server]("secrets.aws.secretsmanager.Server", "awsCloud" -> cloud, "secretName" -> "app/db", "region" -> "us-east-1", "endpoint" -> aws.url)
      val lookup = ci[LookupValueProvider]("secrets.aws.secretsmanager.LookupValueProvider", "awsSecretsManager" -> server)
      assertEquals("aws-pass", lookup.lookup("password", true))
      // With false as the second argument, a key absent from the secret is expected to give null
      // rather than throw.
      assertNull(lookup.lookup("missing", false))
      val dictionary = ci[Dictionary]("secrets.aws.secretsmanager.Dictionary", "awsSecretsManager" -> server, "secretNames" -> List("api-key", "app/db", "gone").asJava)
      assertEquals("k3y", dictionary.getValue("api-key"))
      // getEntries is expected to list api-key by name and app/db flattened into its fields, user
      // and password. The name gone adds nothing, since the store has no such secret.
      assertEquals(Map("api-key" -> "k3y", "user" -> "scott", "password" -> "aws-pass"), dictionary.getEntries().asScala.toMap)
    } finally aws.close()
  }
}
