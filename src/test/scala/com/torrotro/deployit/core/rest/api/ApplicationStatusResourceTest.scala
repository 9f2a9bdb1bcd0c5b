/*
 * Builds one fixed repository before the tests run: two environments, two applications and three
 * deployed applications, with shop on both prod/eu and test and cart on eu only. The tests then
 * query the application-status REST endpoints as the admin user and as a user with no permission.
 * Each test asserts the returned ids or one named field, in the order the server gives them. Every
 * test reads this shared data, so deploy must run before them.
 */
package com.torrotro.deployit.core.rest.api

import com.fasterxml.jackson.databind.ObjectMapper
import com.torrotro.deployit.WebContextTest
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm._
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.deployit.security.UserService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.{BeforeAll, Test}

import scala.jdk.CollectionConverters._

/** The status of deployed applications over the server's web context: prod/eu holds shop and cart, test holds shop. */
class ApplicationStatusResourceTest extends WebContextTest("applicationstatus") {
  /**
   * Makes an unsaved CI of the named type and id through the type's descriptor; T is only the
   * caller's expected class.
   */
  private def ci[T <: ConfigurationItem](t: String, id: String): T = Type.valueOf(t).getDescriptor.newInstance[T](id)

  @BeforeAll def deploy(): Unit = {
    val (eu, test) = (ci[Environment]("udm.Environment", "Environments/prod/eu"), ci[Environment]("udm.Environment", "Environments/test"))
    val (shop, cart) = (ci[DeploymentPackage]("udm.DeploymentPackage", "Applications/web/shop/1.0"), ci[DeploymentPackage]("udm.DeploymentPackage", "Applications/cart/2.0"))
    // The id is the environment id plus the application name, e.g. shop on eu gives
    // Environments/prod/eu/shop, so the version's application must already be set.
    def deployed(v: Version, env: Environment) = {
      val a = ci[DeployedApplication]("udm.DeployedApplication", s"${env.getId}/${v.getApplication.getName}")
      a.setVersion(v); a.setEnvironment(env); a
    }
    // Sets each version's application before deployed() reads getApplication.getName in the create
    // call below.
    Seq(shop -> "Applications/web/shop", cart -> "Applications/cart").foreach { case (v, a) => v.setApplication(ci[Application]("udm.Application", a)) }
    // Directories come before the items under them in the one call: Environments/prod before eu,
    // Applications/web before shop's application.
    bean(classOf[RepositoryService]).create(ci[ConfigurationItem]("core.Directory", "Environments/prod"), eu, test, ci[ConfigurationItem]("core.Directory", "Applications/web"),
      shop.getApplication, shop, cart.getApplication, cart, deployed(shop, eu), deployed(cart, eu), deployed(shop, test))
    bean(classOf[UserService]).create("nobody", "n0body") // holds no permission
  }

  /**
   * Requires a 200 and maps each element of the JSON array to its text if it is a plain string,
   * else to the named field's text.
   */
  private def get(query: String, field: String = "deployedAppId", user: String = "admin:s3cret"): List[String] = {
    val response = call("GET", s"/application-status/$query", user = user)
    assertEquals(200, response.getStatus, response.getContentAsString)
    val json = new ObjectMapper().readTree(response.getContentAsString)
    json.elements.asScala.map(e => if (e.isTextual) e.asText else e.get(field).asText).toList
  }

  @Test def listsDeployedApplicationsByNamePathAndFolderInOrder(): Unit = {
    // HOP matches shop in any case; descending environmentId puts test before prod.
    assertEquals(List("Environments/test/shop", "Environments/prod/eu/shop"), get("deployed-applications?deployedAppName=HOP&order=environmentId:desc"))
    assertEquals(List("1.0", "2.0"), get("deployed-applications?path=Environments/prod&order=versionName", "versionName"))
    assertEquals(List("Environments/prod/eu/shop", "Environments/test/shop"), get("deployed-applications?folders=Applications/web"))
    // The unknown folder adds nothing, so only eu's two applications are returned, sorted by name.
    assertEquals(List("cart", "shop"), get("deployed-applications?folders=Environments/prod&folders=Applications/nothing", "applicationName"))
    assertEquals(Nil, get("deployed-applications", user = "nobody:n0body"))
  }

  @Test def anExactPathIsTheEnvironmentItself(): Unit = {
    // With exactPath only deployeds directly under the given environment count, so the parent
    // directory Environments/prod yields none.
    assertEquals(Nil, get("deployed-applications?path=Environments/prod&exactPath=true"))
    assertEquals(List("Environments/prod/eu/cart", "Environments/prod/eu/shop"), get("deployed-applications?path=Environments/prod/eu&exactPath=true"))
  }

  @Test def filterableFoldersHoldTheEnvironmentsAndApplications(): Unit = {
    assertEquals(List("Applications/web", "Environments/prod"), get("filterable-folders"))
    assertEquals(Nil, get("filterable-folders", user = "nobody:n0body"))
  }
}
