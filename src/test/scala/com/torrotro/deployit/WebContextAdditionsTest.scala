/*
 * Boots the server once for the class on its own in-memory Derby database and checks servlets
 * beside the REST dispatcher: the plugin manager, the datasource check and the request cleanup.
 * Its call helper asks Jetty which servlet a path maps to and fills servlet path and path info
 * from that mapping, then runs the security filter chain in front of it. The last request built is
 * kept in a field, so a test can look at it afterwards, for example at the session it ended with.
 */
package com.torrotro.deployit

import java.io.File
import java.net.ServerSocket
import java.util.Base64
import javax.servlet.{Filter, Servlet}

import com.torrotro.deployit.io.TemporaryFiles
import com.torrotro.deployit.jetty.DeployitSpringContextLoaderListener
import com.torrotro.deployit.security.UserService
import com.torrotro.deployit.util.{DeployitKeys, PasswordEncrypter}
import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertTrue}
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.springframework.mock.web.{MockFilterChain, MockHttpServletRequest, MockHttpServletResponse, MockHttpSession}

/** The plugin manager (189), the datasource check servlet (047), the workdir interceptor and basic-auth sessions (255/025) in the server's web context, behind the licence filter. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class WebContextAdditionsTest {
  private var server: Server = _
  /**
   * The local plugin repository directory, relative to the working directory. Uploads land here,
   * and stop removes it.
   */
  private val local = new File("plugins/__local__")
  /**
   * Set by every call before the request is sent, so a test can inspect it after the response.
   */
  private var last: MockHttpServletRequest = _

  @BeforeAll def start(): Unit = {
    System.setProperty("derby.stream.error.file", "target/derby.log")
    System.setProperty("xl.repository.database.db-url", "jdbc:derby:memory:pluginmanager;create=true")
    PasswordEncrypter.init(DeployitKeys.DEFAULT_PASSWORD_ENCRYPTION_KEY) // as the launcher does
    val config = new ServerConfiguration
    config.setHttpPort({ val s = new ServerSocket(0); try s.getLocalPort finally s.close() })
    config.setAdminPassword("s3cret")
    server = new Server("test server", config, ServerLaunchOptions.parseCommandLine(Array()))
    server.getContextRoot.getServer.start()
  }

  @AfterAll def stop(): Unit = {
    server.getContextRoot.getServer.stop()
    FileUtils.deleteDirectory(new File("work"))
    FileUtils.deleteDirectory(local)
    local.getParentFile.delete() // only if the test made it
  }

  /** Through the security filter chain to the servlet the server maps the path to. */
  private def call(method: String, path: String, query: String = null, body: String = null, contentType: String = null, user: String = "admin:s3cret", session: MockHttpSession = null): MockHttpServletResponse = {
    // Jetty's mapping picks the servlet and its path spec. The spec's prefix becomes the servlet
    // path, and the rest of the URI, possibly null, becomes the path info.
    val mapped = server.getContextRoot.getServletHandler.getMappedServlet("/deployit" + path)
    val security = DeployitSpringContextLoaderListener.getWebApplicationContext.getBean("springSecurityFilterChain", classOf[Filter])
    val request = new MockHttpServletRequest(server.getContextRoot.getServletContext, method, "/deployit" + path)
    request.setServletPath(mapped.getPathSpec.getPrefix)
    request.setPathInfo(Option(mapped.getPathSpec.getPathInfo("/deployit" + path)).orNull)
    // The query must be exactly one key=value pair; anything else fails the pattern with a
    // MatchError. The pair is added as a request parameter by hand as well as being set as the
    // query string.
    if (query != null) { request.setQueryString(query); val Array(k, v) = query.split("="); request.addParameter(k, v) }
    if (body != null) { request.setContent(body.getBytes); request.setContentType(contentType) }
    request.addHeader("Accept", "application/json")
    request.setSession(session)
    last = request
    // user is passed as name:password and encoded whole, for example admin:wrong for the 401
    // check.
    request.addHeader("Authorization", "Basic " + Base64.getEncoder.encodeToString(user.getBytes))
    val response = new MockHttpServletResponse
    new MockFilterChain(mapped.getResource.getServlet: Servlet, security).doFilter(request, response)
    response
  }

  /**
   * Sends a multipart body whose file part holds only the bytes PK under the given file name. The
   * upload test shows the name decides the result: .xldp is accepted and .txt is refused with 400.
   */
  private def upload(name: String, user: String = "admin:s3cret") = call("POST", "/plugin-manager", body =
    s"--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name\"\r\nContent-Type: application/octet-stream\r\n\r\nPK\r\n--b--\r\n",
    contentType = "multipart/form-data; boundary=b", user = user)

  @Test def pluginsAreUploadedListedFoundAndUninstalledByAdminOnly(): Unit = {
    DeployitSpringContextLoaderListener.getWebApplicationContext.getBean(classOf[UserService]).create("viewer", "v1ewer")
    assertEquals(403, upload("demo-plugin-1.0.xldp", "viewer:v1ewer").getStatus)
    val installed = upload("demo-plugin-1.0.xldp")
    assertEquals(200, installed.getStatus, installed.getContentAsString)
    // The installed plugin is described from its file name alone: artifact demo-plugin and version
    // 1.0 from demo-plugin-1.0.xldp, in repository __local__.
    assertEquals("""{"repositoryId":"__local__","artifactId":"demo-plugin","version":"1.0","file":"demo-plugin-1.0.xldp"}""", installed.getContentAsString)
    assertTrue(new File(local, "demo-plugin-1.0.xldp").isFile)
    val refused = upload("notes.txt")
    assertEquals((400, "Not a plugin file name: notes.txt"), (refused.getStatus, refused.getContentAsString))
    assertEquals("[" + installed.getContentAsString + "]", call("GET", "/plugin-manager").getContentAsString)
    // Search ignores case, so DEMO finds demo-plugin, while other finds nothing.
    assertEquals("[" + installed.getContentAsString + "]", call("GET", "/plugin-manager/search/DEMO").getContentAsString)
    assertEquals("[]", call("GET", "/plugin-manager/search/other").getContentAsString)
    assertEquals(404, call("GET", "/plugin-manager/repositories/central/list").getStatus)
    assertEquals(403, call("DELETE", "/plugin-manager/delete/__local__/com.example/demo-plugin/1.0", user = "viewer:v1ewer").getStatus)
    // Deletes go by repository, group, artifact and version. A viewer gets 403, and a second
    // delete of the same plugin gives 404.
    assertEquals(204, call("DELETE", "/plugin-manager/delete/__local__/com.example/demo-plugin/1.0").getStatus)
    assertFalse(new File(local, "demo-plugin-1.0.xldp").exists)
    assertEquals(404, call("DELETE", "/plugin-manager/delete/__local__/com.example/demo-plugin/1.0").getStatus)
  }

  @Test def requestsCleanTheirTemporaryFilesAndBasicAuthenticationKeepsNoSession(): Unit = {
    var deleted = false
    // The registered file records only a call to deleteWithResponse, which must have happened by
    // the time the request has ended.
    TemporaryFiles.register(new TemporaryFiles.TemporaryFile { def delete(): Unit = (); def deleteWithResponse(): Boolean = { deleted = true; true } })
    assertEquals(200, call("GET", "/plugin-manager").getStatus)
    assertTrue(deleted)
    // Basic authentication must leave the request without a session, and a session the request
    // brings along is invalidated.
    assertEquals(null, last.getSession(false))
    val session = new MockHttpSession
    assertEquals(200, call("GET", "/plugin-manager", session = session).getStatus)
    assertTrue(session.isInvalid)
  }

  @Test def datasourceCheckWritesAndReadsBackThroughJndi(): Unit = {
    assertEquals("PASS", call("GET", "/dsConnectionTest", "datasourceJndi=jdbc/main").getContentAsString.trim) // the server binds its main data source
    // A JNDI name bound to nothing gives FAIL; the servlet also answers POST.
    assertEquals("FAIL", call("POST", "/dsConnectionTest", "datasourceJndi=jdbc/none").getContentAsString.trim)
    // Wrong credentials are stopped with 401 in the security chain before the check runs.
    assertEquals(401, call("GET", "/dsConnectionTest", "datasourceJndi=jdbc/main", user = "admin:wrong").getStatus)
  }
}
