/*
 * Drives the MCP servlet with mock JSON-RPC requests that pass through the Spring security filter
 * chain first. It checks the tool listing, a tool call on an environment stored in the repository,
 * the refusal of an id outside the tool's root, and the refusal of a request without credentials.
 * The mcp helper builds each POST, adds Basic credentials unless given None, and runs a mock chain
 * that ends in the servlet. The result helper requires status 200 and returns the result node. The
 * constructor initialises the plugin system, so the context class loader found at construction is
 * kept and put back after all tests.
 */
package com.torrotro.deployit.mcp

import java.util.Base64
import javax.servlet.{Filter, Servlet}

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.torrotro.deployit.WebContextTest
import com.torrotro.deployit.jetty.DeployitSpringContextLoaderListener
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.{Container, Environment}
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.plugin.Xlp
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertTrue}
import org.junit.jupiter.api.{AfterAll, Test}
import org.springframework.mock.web.{MockFilterChain, MockHttpServletRequest, MockHttpServletResponse}

import scala.jdk.CollectionConverters._

/** The MCP tools at /deployit/mcp: requests through the server's security filter chain to its MCP servlet. */
class McpEndpointTest extends WebContextTest("mcpendpoint") {
  private val json = new ObjectMapper
  /**
   * Read before Xlp.init, so restoreClassLoader can put back the loader the test class was
   * constructed with.
   */
  private val launcherClassLoader = Thread.currentThread.getContextClassLoader
  // as DeployitBootstrapper.main does before it starts the server: the plugin class loader the toolsets are found with
  Xlp.init("xldp", java.util.List.of(), java.util.List.of())

  @AfterAll def restoreClassLoader(): Unit = Thread.currentThread.setContextClassLoader(launcherClassLoader)

  private def mcp(method: String, params: String, user: Option[String] = Some("admin:s3cret")): MockHttpServletResponse = {
    // The servlet is found again on each call among the running server's servlets, and get fails
    // the test if no McpServlet is registered.
    val servlet = server.getContextRoot.getServletHandler.getServlets.find(_.getServlet.isInstanceOf[McpServlet]).get.getServlet
    val security = DeployitSpringContextLoaderListener.getWebApplicationContext.getBean("springSecurityFilterChain", classOf[Filter])
    val request = new MockHttpServletRequest(server.getContextRoot.getServletContext, "POST", "/deployit/mcp")
    request.setServletPath("/deployit/mcp")
    request.setContentType("application/json")
    // params is spliced in as raw JSON, so callers pass object text such as {} rather than a
    // quoted string.
    request.setContent(s"""{"jsonrpc": "2.0", "id": 1, "method": "$method", "params": $params}""".getBytes)
    request.addHeader("Accept", "application/json, text/event-stream")
    // The header is Basic followed by the Base64 of user:password. None sends no header, and the
    // test expects a 401 for that.
    user.foreach(u => request.addHeader("Authorization", "Basic " + Base64.getEncoder.encodeToString(u.getBytes)))
    val response = new MockHttpServletResponse
    // The security filter runs first, and the servlet sees the request only if the filter passes
    // it on down the chain.
    new MockFilterChain(servlet: Servlet, security).doFilter(request, response)
    response
  }

  private def result(response: MockHttpServletResponse): JsonNode = {
    assertEquals(200, response.getStatus, response.getContentAsString)
    // path yields a missing node rather than null, so an absent result fails the later asserts
    // instead of throwing here.
    json.readTree(response.getContentAsString).path("result")
  }

  @Test def listsTheToolsAndGetsAnEnvironmentOfTheRepository(): Unit = {
    // Stores a host and an environment that holds it, so get_environment returns a CI that
    // references the host.
    val host = Type.valueOf("overthere.LocalHost").getDescriptor.newInstance[Container]("Infrastructure/mcp-host")
    host.setProperty("os", "UNIX")
    val env = Type.valueOf("udm.Environment").getDescriptor.newInstance[Environment]("Environments/mcp-env")
    env.setMembers(java.util.Set.of(host))
    bean(classOf[RepositoryService]).create(host, env)

    val tools = result(mcp("tools/list", "{}")).path("tools").elements.asScala.map(_.path("name").asText).toList
    // The 13 tools must all be found through the plugin class loader set up in the constructor.
    // The list is the failure message.
    assertEquals(13, tools.size, tools.toString)
    assertTrue(tools.contains("get_environment"), tools.toString)
    val environment = result(mcp("tools/call", """{"name": "get_environment", "arguments": {"id": "Environments/mcp-env"}}"""))
    assertFalse(environment.path("isError").asBoolean, environment.toString)
    val ci = environment.path("structuredContent")
    assertEquals(("Environments/mcp-env", "udm.Environment"), (ci.path("id").asText, ci.path("type").asText), ci.toString)
    assertTrue(ci.toString.contains("Infrastructure/mcp-host"), ci.toString)
    // an id outside the tool's root is the caller's error; without credentials the security chain refuses the request
    val outside = result(mcp("tools/call", """{"name": "get_environment", "arguments": {"id": "Infrastructure/mcp-host"}}"""))
    // An infrastructure id given to get_environment is refused in the tool result, with
    // INVALID_ARGUMENT under _meta, while the HTTP status stays 200.
    assertEquals((true, "INVALID_ARGUMENT"), (outside.path("isError").asBoolean, outside.path("_meta").path("code").asText), outside.toString)
    assertEquals(401, mcp("tools/list", "{}", None).getStatus)
  }
}
