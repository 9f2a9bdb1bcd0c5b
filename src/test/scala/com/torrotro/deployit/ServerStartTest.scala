package com.torrotro.deployit

import java.io.File
import java.net.{HttpURLConnection, ServerSocket, URL}
import java.util.Base64
import javax.servlet.{Filter, Servlet}

import com.torrotro.deployit.util.{DeployitKeys, PasswordEncrypter}
import java.nio.file.Files

import com.torrotro.deployit.jetty.DeployitSpringContextLoaderListener
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.stitch.model.ci.GitSource
import com.torrotro.deployit.repository.RepositoryService
import org.apache.commons.io.FileUtils
import org.eclipse.jgit.api.Git
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.springframework.mock.web.{MockFilterChain, MockHttpServletRequest, MockHttpServletResponse}
import org.springframework.web.servlet.DispatcherServlet

/** The server as the launcher builds it, on an in-memory database and without a licence. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ServerStartTest {
  private var server: Server = _
  private val port = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }

  @BeforeAll def start(): Unit = {
    System.setProperty("derby.stream.error.file", "target/derby.log")
    System.setProperty("xl.repository.database.db-url", "jdbc:derby:memory:serverstart;create=true")
    PasswordEncrypter.init(DeployitKeys.DEFAULT_PASSWORD_ENCRYPTION_KEY) // as the launcher does before the context loads
    val config = new ServerConfiguration
    config.setHttpPort(port)
    config.setAdminPassword("s3cret")
    server = new Server("test server", config, ServerLaunchOptions.parseCommandLine(Array()))
    server.getContextRoot.getServer.start()
    DeployitSpringContextLoaderListener.checkCorrectlyInitialized()
  }

  @AfterAll def stop(): Unit = {
    server.getContextRoot.getServer.stop()
    FileUtils.deleteDirectory(new File("work")) // WorkDirFactory's, in the working directory
  }

  /** A request through the security filter chain to the REST dispatcher, behind the licence filter. */
  private def get(path: String, user: String, password: String, accept: String = "application/xml"): MockHttpServletResponse = {
    val dispatcher = server.getContextRoot.getServletHandler.getServlets.find(_.getServlet.isInstanceOf[DispatcherServlet]).get.getServlet
    val security = DeployitSpringContextLoaderListener.getWebApplicationContext.getBean("springSecurityFilterChain", classOf[Filter])
    val request = new MockHttpServletRequest(server.getContextRoot.getServletContext, "GET", "/deployit" + path)
    request.setServletPath("/deployit")
    request.setPathInfo(path)
    request.addHeader("Accept", accept)
    request.addHeader("Authorization", "Basic " + Base64.getEncoder.encodeToString(s"$user:$password".getBytes))
    val response = new MockHttpServletResponse
    new MockFilterChain(dispatcher: Servlet, security).doFilter(request, response)
    response
  }

  @Test def adminReadsServerInfoAndTypes(): Unit = {
    val info = get("/server/info", "admin", "s3cret")
    assertEquals(200, info.getStatus)
    assertTrue(info.getContentAsString.contains("<server-info"), info.getContentAsString)
    val types = get("/metadata/type", "admin", "s3cret", "application/json")
    assertEquals(200, types.getStatus)
    assertTrue(types.getContentAsString.contains("BaseConfigurationItem"), types.getContentAsString.take(500))
    assertTrue(types.getContentAsString.startsWith("[{\"type\":"), types.getContentAsString.take(500))
    assertTrue(types.getContentAsString.contains("{\"type\":\"core.Directory\""), types.getContentAsString.take(500))
    assertTrue(types.getContentAsString.contains("\"properties\":[{\"name\":"), types.getContentAsString.take(500))
  }

  @Test def stitchResourcesAnswerFromGitAndTheStitchTables(): Unit = {
    val repo = Files.createTempDirectory("stitch-branches")
    val git = Git.init().setDirectory(repo.toFile).call()
    git.commit().setMessage("init").setAuthor("dev", "dev@example.com").setCommitter("dev", "dev@example.com").call()
    Seq("feature-1", "other").foreach(b => git.branchCreate().setName(b).call())
    git.close()
    val source = Type.valueOf("stitch.GitSource").getDescriptor.newInstance[GitSource]("Configuration/branches")
    source.setRepositoryUrl(repo.toUri.toString)
    source.setMasterBranchName("master")
    source.setBranchRegex("feature-.*")
    DeployitSpringContextLoaderListener.getWebApplicationContext.getBean(classOf[RepositoryService]).create(source)
    // the admin has no credentials of his own in his profile: the source's are used
    val branches = get("/stitch/changeset/Configuration/branches/branches", "admin", "s3cret", "application/json")
    assertEquals((200, "[\"feature-1\"]"), (branches.getStatus, branches.getContentAsString))
    val namespaces = get("/stitch/namespace", "admin", "s3cret", "application/json")
    assertEquals((200, "[]", "0"), (namespaces.getStatus, namespaces.getContentAsString, namespaces.getHeader("X-Total-Count")))
  }

  @Test def wrongPasswordIsRefused(): Unit = assertEquals(401, get("/server/info", "admin", "wrong").getStatus)

  @Test def withoutLicenceTheApiAnswers402(): Unit = {
    val connection = new URL(s"http://localhost:$port/deployit/server/info").openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder.encodeToString("admin:s3cret".getBytes))
    assertEquals(402, connection.getResponseCode)
  }
}
