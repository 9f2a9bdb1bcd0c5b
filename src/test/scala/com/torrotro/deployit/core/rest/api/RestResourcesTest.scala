/*
 * Tests the history REST resource end to end over an in-memory Derby repository. The companion
 * object builds one Spring context holding the SQL repository, history, comparison and
 * exception-mapper beans. It also builds a RESTEasy mock dispatcher that serves the context's
 * HistoryResource with both mappers as providers. Each test goes through call, so status codes and
 * bodies come back as a client would receive them. Both context and dispatcher are lazy, so they
 * are first built inside a test, after boot has run.
 */
package com.torrotro.deployit.core.rest.api

import javax.crypto.spec.SecretKeySpec

import com.torrotro.deployit.booter.local.LocalBooter
import com.torrotro.deployit.core.rest.resteasy.DeployitExceptionMapper
import com.torrotro.deployit.core.sql.MainDatabase
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.deployit.repository.sql.{CiHistoryRepository, SqlCiRepository, SqlRepositoryService}
import com.torrotro.deployit.service.comparison.Comparator
import com.torrotro.deployit.test.ci.DummyConfigurationItem
import com.torrotro.deployit.util.PasswordEncrypter
import org.jboss.resteasy.mock.{MockDispatcherFactory, MockHttpRequest, MockHttpResponse}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test}

/** The resources as the server's RESTEasy deployment serves them, over the SQL repository. */
object RestResourcesTest {
  /**
   * Runs once before any test: it boots the local type system so that Type.valueOf can resolve the
   * test types, and it gives the password encrypter an AES key built from a 16-byte array.
   */
  @BeforeAll def boot(): Unit = {
    LocalBooter.boot()
    PasswordEncrypter.init(new SecretKeySpec(new Array[Byte](16), "AES"))
  }

  /**
   * The Derby memory database named rest keeps this context's rows apart from the database that
   * MainDatabase's shared context uses.
   */
  lazy val context = MainDatabase.context(MainDatabase.derby("rest"), classOf[SqlCiRepository], classOf[CiHistoryRepository],
    classOf[SqlRepositoryService], classOf[com.torrotro.deployit.repository.RepositoryServiceHolder],
    classOf[Comparator], classOf[HistoryResource], classOf[DeployitExceptionMapper], classOf[DeployitExceptionMapper.Core])

  lazy val dispatcher = {
    val d = MockDispatcherFactory.createDispatcher()
    // Registering the Spring bean as a singleton means the wired instance handles every request,
    // not a new one per call.
    d.getRegistry.addSingletonResource(context.getBean(classOf[HistoryResource]))
    // The exception mappers also come from the context; registering them is what turns thrown
    // exceptions into the 404 and 400 responses that the test expects.
    Seq(classOf[DeployitExceptionMapper], classOf[DeployitExceptionMapper.Core]).foreach(c => d.getProviderFactory.registerProviderInstance(context.getBean(c)))
    d
  }

  /**
   * Each request is sent with an Accept of application/json, which the JSON matches in the test
   * depend on.
   */
  def call(req: MockHttpRequest): MockHttpResponse = {
    val res = new MockHttpResponse
    dispatcher.invoke(req.accept("application/json"), res)
    res
  }
}

class RestResourcesTest {
  import RestResourcesTest._

  /**
   * Builds the CI through its type descriptor and sets the string property, the one field the
   * history test changes between revisions.
   */
  private def dummy(id: String, s: String): DummyConfigurationItem = {
    val ci = Type.valueOf("test-ci.DummyConfigurationItem").getDescriptor.newInstance[DummyConfigurationItem](id)
    ci.setStringProperty(s)
    ci
  }

  /**
   * One create followed by one update yields two revisions, named 1.0 and 1.1 in the listing.
   * Comparing 1.0 with current shows stringProperty going from one to two.
   */
  @Test def historyListsAndComparesRevisionsAndAnswersUnknownOnesWith404(): Unit = {
    val repository = context.getBean(classOf[RepositoryService])
    repository.create(dummy("Infrastructure/hist", "one"))
    val read: DummyConfigurationItem = repository.read("Infrastructure/hist")
    read.setStringProperty("two")
    repository.update(read)

    val revisions = call(MockHttpRequest.get("/internal/history/revisions/Infrastructure/hist"))
    assertEquals(200, revisions.getStatus)
    assertTrue(revisions.getContentAsString.matches("""(?s)\[\{"revisionName":"1.0".*\{"revisionName":"1.1".*\]"""), revisions.getContentAsString)

    val compare = call(MockHttpRequest.post("/internal/history/compare/Infrastructure/hist").contentType("application/json").content("""["1.0","current"]""".getBytes))
    assertEquals(200, compare.getStatus)
    assertTrue(compare.getContentAsString.contains("""{"name":"stringProperty","value":["one","two"]}"""), compare.getContentAsString)

    // A revision that does not exist gives 404. A compare body with only one name gives 400 and
    // the shown message. Listing revisions of an id that was never created gives 400, not 404.
    assertEquals(404, call(MockHttpRequest.get("/internal/history/revision/9.9/Infrastructure/hist")).getStatus)
    val one = call(MockHttpRequest.post("/internal/history/compare/Infrastructure/hist").contentType("application/json").content("""["1.0"]""".getBytes))
    assertEquals((400, "Need two revisions to compare."), (one.getStatus, one.getContentAsString))
    assertEquals(400, call(MockHttpRequest.get("/internal/history/revisions/Infrastructure/none")).getStatus)
  }
}
