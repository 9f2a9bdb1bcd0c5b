package com.torrotro.deployit.core.rest.api

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Base64
import javax.servlet.{Filter, Servlet}

import com.fasterxml.jackson.databind.ObjectMapper
import com.torrotro.deployit.jetty.DeployitSpringContextLoaderListener
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.deployit.util.{DeployitKeys, PasswordEncrypter}
import com.torrotro.deployit.{Server, ServerConfiguration, ServerLaunchOptions}
import com.torrotro.overthere.local.LocalFile
import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.springframework.mock.web.{MockFilterChain, MockHttpServletRequest, MockHttpServletResponse}
import org.springframework.web.servlet.DispatcherServlet

/** The patch-dictionary routes (113's resources on 194's services) in the server's web context, on an artifact the repository holds. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PatchResourcesTest {
  private var server: Server = _

  @BeforeAll def start(): Unit = {
    System.setProperty("derby.stream.error.file", "target/derby.log")
    System.setProperty("xl.repository.database.db-url", "jdbc:derby:memory:patchrest;create=true")
    PasswordEncrypter.init(DeployitKeys.DEFAULT_PASSWORD_ENCRYPTION_KEY)
    val config = new ServerConfiguration
    config.setHttpPort({ val s = new ServerSocket(0); try s.getLocalPort finally s.close() })
    config.setAdminPassword("s3cret")
    server = new Server("test server", config, ServerLaunchOptions.parseCommandLine(Array()))
    server.getContextRoot.getServer.start()
  }

  @AfterAll def stop(): Unit = {
    server.getContextRoot.getServer.stop()
    FileUtils.deleteDirectory(new File("work"))
  }

  private def call(method: String, path: String, body: String = null): MockHttpServletResponse = {
    val dispatcher = server.getContextRoot.getServletHandler.getServlets.find(_.getServlet.isInstanceOf[DispatcherServlet]).get.getServlet
    val security = DeployitSpringContextLoaderListener.getWebApplicationContext.getBean("springSecurityFilterChain", classOf[Filter])
    val (pathInfo, query) = path.span(_ != '?')
    val request = new MockHttpServletRequest(server.getContextRoot.getServletContext, method, "/deployit" + pathInfo)
    if (query.nonEmpty) request.setQueryString(query.tail)
    if (body != null) { request.setContentType("application/json"); request.setContent(body.getBytes) }
    request.setServletPath("/deployit")
    request.setPathInfo(pathInfo)
    request.addHeader("Accept", "application/json")
    request.addHeader("Authorization", "Basic " + Base64.getEncoder.encodeToString("admin:s3cret".getBytes))
    val response = new MockHttpServletResponse
    new MockFilterChain(dispatcher: Servlet, security).doFilter(request, response)
    response
  }

  private def ci[T <: ConfigurationItem](t: String, id: String): T = Type.valueOf(t).getDescriptor.newInstance[T](id)

  @Test def aStoredArtifactIsListedReadPatchedAndValidated(): Unit = {
    val dir = Files.createTempDirectory("patch")
    def artifact(name: String, file: String, text: String) = {
      val a = ci[SourceArtifact]("test-ci.DummyFileArtifact", s"Applications/app/1.0/$name")
      a.setFile(LocalFile.valueOf(Files.writeString(dir.resolve(file), text).toFile))
      a
    }
    DeployitSpringContextLoaderListener.getWebApplicationContext.getBean(classOf[RepositoryService]).create(ci[ConfigurationItem]("udm.Application", "Applications/app"),
      ci[ConfigurationItem]("udm.DeploymentPackage", "Applications/app/1.0"), artifact("config", "app.json", """{"port": 8080}"""), artifact("notes", "notes.txt", "not patchable"),
      artifact("values", "b.yaml", "b: 1"))

    val listed = call("POST", "/patch/artifacts/list?resultsPerPage=1&page=2", """["Applications/app"]""")
    assertEquals(("""[{"id":"Applications/app/1.0/values","type":"test-ci.DummyFileArtifact","filename":"b.yaml"}]""", "2"),
      (listed.getContentAsString, listed.getHeader("X-Total-Count")))
    val data = call("GET", "/patch/artifacts/data?ciId=Applications/app/1.0/config").getContentAsString
    val content = new ObjectMapper().readTree(data).at("/sections/0/content").asText
    assertEquals("""{"sections":[{"content":"{\n  \"port\" : 8080\n}"}]}""", data)
    val json = new ObjectMapper().writeValueAsString(content)
    assertEquals("null", call("POST", "/patch/validate/entry/json", s"""{"content":$json,"entry":{"path":"/port","op":"replace","value":"9090"}}""").getContentAsString)
    val patched = call("POST", "/patch/apply/json", s"""{"sample":$json,"patchEntries":["{\\"op\\":\\"replace\\",\\"path\\":\\"/port\\",\\"value\\":9090}","{\\"op\\":\\"replace\\",\\"path\\":\\"/none\\",\\"value\\":1}"]}""")
    assertEquals("""{"sample":{"content":"{\n  \"port\" : 9090\n}"},"errorEntryIndex":1,"error":"Missing field \"none\""}""", patched.getContentAsString)
    assertEquals(400, call("GET", "/patch/artifacts/data?ciId=Applications/app/1.0").getStatus)
    assertEquals("""{"sections":[{"content":"---\na: 1\n"},{"content":"---\nb: 2\n"}]}""", call("POST", "/patch/custom/content/yaml", "a: 1\n---\nb: 2\n").getContentAsString)
  }
}
