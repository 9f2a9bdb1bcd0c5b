package com.torrotro.deployit.core.rest.api

import java.io.File
import java.net.ServerSocket
import java.util.Base64
import javax.servlet.{Filter, Servlet}

import com.torrotro.deployit.{Server, ServerConfiguration, ServerLaunchOptions}
import com.torrotro.deployit.jetty.DeployitSpringContextLoaderListener
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.deployit.test.ci.DummyConfigurationItem
import com.torrotro.deployit.util.{DeployitKeys, PasswordEncrypter}
import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.springframework.mock.web.{MockFilterChain, MockHttpServletRequest, MockHttpServletResponse}
import org.springframework.web.servlet.DispatcherServlet

/** /internal/compare (065) and /internal/configuration/pendo (057) in the server's web context behind the licence filter. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class InternalResourcesTest {
  private var server: Server = _

  @BeforeAll def start(): Unit = {
    System.setProperty("derby.stream.error.file", "target/derby.log")
    System.setProperty("xl.repository.database.db-url", "jdbc:derby:memory:internal;create=true")
    System.setProperty("deploy.client.gui.pendo.enabled", "false")
    PasswordEncrypter.init(DeployitKeys.DEFAULT_PASSWORD_ENCRYPTION_KEY)
    val config = new ServerConfiguration
    config.setHttpPort({ val s = new ServerSocket(0); try s.getLocalPort finally s.close() })
    config.setAdminPassword("s3cret")
    server = new Server("test server", config, ServerLaunchOptions.parseCommandLine(Array()))
    server.getContextRoot.getServer.start()
  }

  @AfterAll def stop(): Unit = {
    server.getContextRoot.getServer.stop()
    System.clearProperty("deploy.client.gui.pendo.enabled")
    FileUtils.deleteDirectory(new File("work"))
  }

  private def call(method: String, path: String, accept: String, body: String = null): MockHttpServletResponse = {
    val dispatcher = server.getContextRoot.getServletHandler.getServlets.find(_.getServlet.isInstanceOf[DispatcherServlet]).get.getServlet
    val security = DeployitSpringContextLoaderListener.getWebApplicationContext.getBean("springSecurityFilterChain", classOf[Filter])
    val request = new MockHttpServletRequest(server.getContextRoot.getServletContext, method, "/deployit" + path)
    if (body != null) { request.setContentType(accept); request.setContent(body.getBytes) }
    request.setServletPath("/deployit")
    request.setPathInfo(path)
    request.addHeader("Accept", accept)
    request.addHeader("Authorization", "Basic " + Base64.getEncoder.encodeToString("admin:s3cret".getBytes))
    val response = new MockHttpServletResponse
    new MockFilterChain(dispatcher: Servlet, security).doFilter(request, response)
    response
  }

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
    val compare = call("POST", "/internal/compare/Infrastructure/a", "application/xml", ids)
    assertEquals(200, compare.getStatus, compare.getContentAsString)
    assertTrue(compare.getContentAsString.contains("""<line name="stringProperty"><value>one</value><value>two</value></line>"""), compare.getContentAsString)
    assertEquals(404, call("POST", "/internal/compare/Infrastructure/none", "application/xml", ids).getStatus)
  }

  @Test def pendoSettingsComeFromTheServersConfiguration(): Unit = {
    val answer = call("GET", "/internal/configuration/pendo/properties", "application/json")
    assertEquals((200, """{"enabled":"false"}"""), (answer.getStatus, answer.getContentAsString))
  }
}
