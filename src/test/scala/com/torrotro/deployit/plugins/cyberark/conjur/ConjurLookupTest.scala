/*
 * Checks that Conjur lookup and dictionary items fetch variables under a policy path. They run
 * against a ConjurStandIn built with an account, credentials and two variables, which is closed
 * after the test.
 */
package com.torrotro.deployit.plugins.cyberark.conjur

import com.torrotro.deployit.booter.local.LocalBooter
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import standin.ConjurStandIn

import scala.jdk.CollectionConverters._

class ConjurLookupTest {

  /**
   * Boots the local registry on each call, then builds the item from its type name under
   * secrets.cyberark.conjur and sets each pair as a property by name.
   */
  private def ci[T <: ConfigurationItem](name: String, props: (String, AnyRef)*): T = {
    LocalBooter.boot()
    val item = DescriptorRegistry.getDescriptor(s"secrets.cyberark.conjur.$name").newInstance[T](s"Configuration/$name")
    props.foreach { case (k, v) => item.setProperty(k, v) }
    item
  }

  @Test def resolvesPlaceholdersUnderThePolicyPath(): Unit = {
    val conjur = new ConjurStandIn("acme", "admin", "pa55", Map("apps/db/password" -> "conjur-pass", "apps/db/user" -> "scott").asJava)
    try {
      val server = ci[Server]("Server", "serverAddress" -> conjur.url, "account" -> "acme", "username" -> "admin", "password" -> "pa55")
      val policy = ci[Policy]("Policy", "path" -> "apps", "conjurServer" -> server)
      val lookup = ci[LookupValueProvider]("LookupValueProvider", "conjurPolicy" -> policy)
      // The key db/password resolves under policy path apps to the variable apps/db/password. A
      // key that is absent, with false as the second argument, gives null.
      assertEquals("conjur-pass", lookup.lookup("db/password", true))
      assertNull(lookup.lookup("db/missing", false))
      assertTrue(lookup.isHealthy())
      val dictionary = ci[Dictionary]("Dictionary", "conjurPolicy" -> policy, "variableIds" -> List("db/user", "db/password").asJava)
      // The dictionary reads both listed ids through the same policy and keys its entries by the
      // ids as given, without the policy path.
      assertEquals(Map("db/user" -> "scott", "db/password" -> "conjur-pass"), dictionary.getEntries().asScala.toMap)
    } finally conjur.close()
  }
}
