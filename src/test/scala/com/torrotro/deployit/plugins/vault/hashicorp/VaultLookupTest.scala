/*
 * Checks that Vault lookup and dictionary items read secrets from a version 2 engine and an engine
 * declared UNVERSIONED. They authenticate either by token or by AppRole, and a wrong token must
 * throw. The VaultStandIn holds the token, the role and secret ids, and two secrets, and is closed
 * after the test.
 */
package com.torrotro.deployit.plugins.vault.hashicorp

import com.torrotro.deployit.booter.local.LocalBooter
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import standin.VaultStandIn

import scala.jdk.CollectionConverters._

class VaultLookupTest {

  private def ci[T <: ConfigurationItem](name: String, props: (String, AnyRef)*): T = {
    LocalBooter.boot()
    val item = DescriptorRegistry.getDescriptor(s"secrets.hashicorp.vault.$name").newInstance[T](s"Configuration/$name")
    props.foreach { case (k, v) => item.setProperty(k, v) }
    item
  }

  @Test def resolvesPlaceholdersFromKv1AndKv2WithTokenOrAppRoleAndRefusesAWrongToken(): Unit = {
    // Adds two secrets: one under engine kv at version 2 on path app/db, and one under engine old
    // at version 1 on path app.
    val vault = new VaultStandIn("s.t0ken", "role-1", "secret-1")
      .secret("kv", 2, "app/db", Map("password" -> "kv2-pass").asJava)
      .secret("old", 1, "app", Map("user" -> "scott", "password" -> "kv1-pass").asJava)
    try {
      // Only the old engine is declared, as UNVERSIONED; kv is not in the list, yet its secret is
      // still expected to be read.
      val engines = List[SecretEngine](ci("SecretEngine", "path" -> "old", "kvBackendVersion" -> "UNVERSIONED")).asJava
      val paths = List("kv/app/db", "old/app").asJava
      val byToken = ci[Server]("Server", "serverAddress" -> vault.url, "token" -> "s.t0ken", "secretEngines" -> engines)
      val lookup = ci[LookupValueProvider]("LookupValueProvider", "vaultServer" -> byToken, "secretPaths" -> paths)
      // password exists under both paths, and the expected value is the one from kv/app/db, the
      // first path listed.
      assertEquals("kv2-pass", lookup.lookup("password", true))
      assertEquals("scott", lookup.lookup("user", false))
      assertNull(lookup.lookup("missing", false))
      assertTrue(lookup.isHealthy())

      // The same engines and paths, but logging in by role and secret id instead of a token, must
      // give the same two entries.
      val byAppRole = ci[Server]("Server", "serverAddress" -> vault.url, "appRole" -> "deployer", "roleId" -> "role-1",
        "secretId" -> "secret-1", "secretEngines" -> engines)
      val dictionary = ci[Dictionary]("Dictionary", "vaultServer" -> byAppRole, "secretPaths" -> paths)
      assertEquals(Map("password" -> "kv2-pass", "user" -> "scott"), dictionary.getEntries().asScala.toMap)

      val wrongToken = ci[Server]("Server", "serverAddress" -> vault.url, "token" -> "s.wrong")
      // Building the item with the wrong token is not expected to fail; the exception is expected
      // only when lookup reaches the server.
      assertThrows(classOf[Exception], () => ci[LookupValueProvider]("LookupValueProvider", "vaultServer" -> wrongToken, "secretPaths" -> paths).lookup("password", true))
    } finally vault.close()
  }
}
