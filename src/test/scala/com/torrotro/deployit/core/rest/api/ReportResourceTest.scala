package com.torrotro.deployit.core.rest.api

import java.io.File
import java.net.ServerSocket
import java.util.Base64
import javax.servlet.{Filter, Servlet}

import com.torrotro.deployit.{Server, ServerConfiguration, ServerLaunchOptions}
import com.torrotro.deployit.engine.api.execution.{StepState, TaskExecutionState}
import com.torrotro.deployit.engine.tasker.{BlockBuilders, IEngine, TaskSpecification, TaskStep}
import com.torrotro.deployit.jetty.DeployitSpringContextLoaderListener
import com.torrotro.deployit.plugin.test.v3.step.DummyLoggingStep
import com.torrotro.deployit.util.{DeployitKeys, PasswordEncrypter}
import org.apache.commons.io.FileUtils
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.springframework.mock.web.{MockFilterChain, MockHttpServletRequest, MockHttpServletResponse}
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.web.servlet.DispatcherServlet

/** 002's ReportResource over the SQL task archive, in the server's web context behind the licence filter. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ReportResourceTest {
  private var server: Server = _

  @BeforeAll def start(): Unit = {
    System.setProperty("derby.stream.error.file", "target/derby.log")
    System.setProperty("xl.repository.database.db-url", "jdbc:derby:memory:reports;create=true")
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

  private def deploy(environment: String): String = {
    val engine = DeployitSpringContextLoaderListener.getWebApplicationContext.getBean(classOf[IEngine])
    val spec = new TaskSpecification(null, "Deploy", new UsernamePasswordAuthenticationToken("admin", null), null,
      BlockBuilders.steps("Steps", java.util.Arrays.asList(new TaskStep(new DummyLoggingStep(3, 1)): StepState)).build(), null, true, true)
    spec.getMetadata.put("taskType", "INITIAL")
    spec.getMetadata.put("environment", environment)
    spec.getMetadata.put("application", "App")
    val id = engine.register(spec)
    engine.execute(id)
    val end = System.currentTimeMillis() + 10000
    while (engine.retrieve(id).getState != TaskExecutionState.EXECUTED && System.currentTimeMillis() < end) Thread.sleep(10)
    engine.archive(id)
    id
  }

  private def date(d: DateTime) = d.toString("yyyy-MM-dd'T'HH:mm:ss.SSSZ").replace("+", "%2B")

  @Test def archivedDeploymentsAreReportedForADateRangeAndDownloadedAsCsv(): Unit = {
    val test = deploy("Environments/dev/Test")
    val prod = deploy("Environments/prod")
    val range = s"begin=${date(DateTime.now.minusDays(1))}&end=${date(DateTime.now.plusDays(1))}"
    val report = call("POST", s"/internal/reports/tasks?$range", "[]")
    assertEquals(200, report.getStatus, report.getContentAsString)
    assertEquals("2", report.getHeader("X-Total-Count"))
    val rows = report.getContentAsString
    assertTrue(rows.indexOf(prod) < rows.indexOf(test), rows) // newest first
    assertTrue(rows.contains("\"environment\":\"Test\"") && rows.contains("\"environmentIdWithoutRoot\":\"dev/Test\""), rows)
    assertTrue(rows.contains("\"type\":\"Initial\"") && rows.contains("\"status\":\"DONE\"") && rows.contains("\"user\":\"admin\""), rows)

    val token = call("POST", s"/internal/reports/download/tasks?$range&taskId=$test", "[]").getContentAsString
    val csv = call("GET", s"/internal/download/$token").getContentAsString.split("\n")
    assertEquals(2, csv.length)
    assertTrue(csv(1).contains(s""""$test"""") && csv(1).contains("\"Environments/dev/Test\""), csv(1))
    assertEquals(404, call("GET", s"/internal/download/$token").getStatus)
  }

  @Test def aWidgetRangeThatEndsBeforeItBeginsIsRefused(): Unit = {
    val answer = call("GET", s"/internal/reports/widgetdata?widgetType=deploymentTrend&begin=${date(DateTime.now)}&end=${date(DateTime.now.minusDays(1))}")
    assertEquals(400, answer.getStatus)
    assertTrue(answer.getContentAsString.contains("begin must be before end"), answer.getContentAsString)
  }
}
