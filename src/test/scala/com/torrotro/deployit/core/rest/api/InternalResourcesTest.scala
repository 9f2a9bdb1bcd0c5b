/*
 * Calls three internal routes of the running server. It compares stored items in XML, reads the
 * Pendo settings that a system property fixes before the server starts, and reads the GitOps field
 * permissions as an administrator and as a user without permissions. The property is set while the
 * class is constructed and removed once all its tests have run.
 */
package com.torrotro.deployit.core.rest.api

import com.torrotro.deployit.WebContextTest
import com.torrotro.deployit.jetty.DeployitSpringContextLoaderListener
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.deployit.security.UserService
import com.torrotro.deployit.test.ci.DummyConfigurationItem
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.{AfterAll, Test}

/** /internal/compare (065), /internal/configuration/pendo (057) and /internal/gitops (076) in the server's web context behind the licence filter. */
class InternalResourcesTest extends WebContextTest("internal") {
  System.setProperty("deploy.client.gui.pendo.enabled", "false") // before the server starts

  /**
   * Removes the property so later test classes start their server without it.
   */
  @AfterAll def clear(): Unit = System.clearProperty("deploy.client.gui.pendo.enabled")

  /**
   * A stored dummy item whose only set value is its stringProperty, so the comparison differs in
   * that one property.
   */
  private def dummy(id: String, s: String): DummyConfigurationItem = {
    val ci = Type.valueOf("test-ci.DummyConfigurationItem").getDescriptor.newInstance[DummyConfigurationItem](id)
    ci.setStringProperty(s)
    ci
  }

  @Test def comparesTheReferenceWithTheOtherCisAndAnswersAnUnknownReferenceWith404(): Unit = {
    val repository = DeployitSpringContextLoaderListener.getWebApplicationContext.getBean(classOf[RepositoryService])
    repository.create(dummy("Infrastructure/a", "one"))
    repository.create(dummy("Infrastructure/b", "two"))
    val ids = "<list><string>Infrastructure/b</string></list>"
    // The reference id goes in the path and the items to compare against go as an XML string list
    // in the body.
    val compare = call("POST", "/internal/compare/Infrastructure/a", ids, "application/xml")
    assertEquals(200, compare.getStatus, compare.getContentAsString)
    // One line per property, holding the reference's value first and then the other item's.
    assertTrue(compare.getContentAsString.contains("""<line name="stringProperty"><value>one</value><value>two</value></line>"""), compare.getContentAsString)
    // An unknown reference id answers 404 even though the compared ids exist.
    assertEquals(404, call("POST", "/internal/compare/Infrastructure/none", ids, "application/xml").getStatus)
  }

  @Test def pendoSettingsComeFromTheServersConfiguration(): Unit = {
    val answer = call("GET", "/internal/configuration/pendo/properties")
    // The property's value comes back as the JSON string "false", not a boolean.
    assertEquals((200, """{"enabled":"false"}"""), (answer.getStatus, answer.getContentAsString))
  }

  @Test def onlyAnAdminMayEditTheSecretsOfAGitOpsExport(): Unit = {
    bean(classOf[UserService]).create("nobody", "n0body") // holds no permission
    // The user argument carries the credentials for the request.
    def editable(user: String) = call("GET", "/internal/gitops/field-permissions", user = user).getContentAsString
    // Only the administrator may edit includeSecrets; the user without permissions gets editable
    // false.
    assertEquals(("""{"includeSecrets":{"editable":true}}""", """{"includeSecrets":{"editable":false}}"""), (editable("admin:s3cret"), editable("nobody:n0body")))
  }
}
