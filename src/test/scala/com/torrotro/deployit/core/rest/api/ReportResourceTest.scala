/*
 * Runs real one-step tasks through the engine with deployment metadata and archives them, then
 * checks the report routes over the task archive. The date-range report is checked for its count,
 * newest-first order and fields, and a single task is downloaded as CSV through a one-time token.
 * A widget range whose end lies before its begin is refused. deploy must finish before a test
 * queries anything, because the reports read only archived tasks.
 */
package com.torrotro.deployit.core.rest.api

import com.torrotro.deployit.WebContextTest
import com.torrotro.deployit.engine.api.execution.{StepState, TaskExecutionState}
import com.torrotro.deployit.engine.tasker.{BlockBuilders, IEngine, TaskSpecification, TaskStep}
import com.torrotro.deployit.jetty.DeployitSpringContextLoaderListener
import com.torrotro.deployit.plugin.test.v3.step.DummyLoggingStep
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken

/** ReportResource over the SQL task archive, in the server's web context behind the licence filter. */
class ReportResourceTest extends WebContextTest("reports") {
  /**
   * Builds a task of one DummyLoggingStep owned by admin, tags it with the metadata the reports
   * read, runs it and archives it; returns the task id.
   */
  private def deploy(environment: String): String = {
    val engine = DeployitSpringContextLoaderListener.getWebApplicationContext.getBean(classOf[IEngine])
    val spec = new TaskSpecification(null, "Deploy", new UsernamePasswordAuthenticationToken("admin", null), null,
      BlockBuilders.steps("Steps", java.util.Arrays.asList(new TaskStep(new DummyLoggingStep(3, 1)): StepState)).build(), null, true, true)
    spec.getMetadata.put("taskType", "INITIAL")
    // The short environment name is the last id segment: "Environments/dev/Test" gives "Test",
    // "Environments/prod" gives "prod".
    spec.getMetadata.put("environment", environment.substring(environment.lastIndexOf('/') + 1))
    spec.getMetadata.put("environment_id", environment)
    spec.getMetadata.put("application", "App")
    val id = engine.register(spec)
    engine.execute(id)
    val end = System.currentTimeMillis() + 10000
    // Polls every 10 ms for up to 10 s for the task to reach EXECUTED before archiving it.
    while (engine.retrieve(id).getState != TaskExecutionState.EXECUTED && System.currentTimeMillis() < end) Thread.sleep(10)
    engine.archive(id)
    id
  }

  /**
   * Millisecond timestamp with zone offset; '+' is escaped as %2B because in a query string it
   * would decode as a space.
   */
  private def date(d: DateTime) = d.toString("yyyy-MM-dd'T'HH:mm:ss.SSSZ").replace("+", "%2B")

  @Test def archivedDeploymentsAreReportedForADateRangeAndDownloadedAsCsv(): Unit = {
    val test = deploy("Environments/dev/Test")
    val prod = deploy("Environments/prod")
    // From a day before to a day after now, so both tasks just archived fall inside.
    val range = s"begin=${date(DateTime.now.minusDays(1))}&end=${date(DateTime.now.plusDays(1))}"
    val report = call("POST", s"/internal/reports/tasks?$range", "[]")
    assertEquals(200, report.getStatus, report.getContentAsString)
    assertEquals("2", report.getHeader("X-Total-Count"))
    val rows = report.getContentAsString
    assertTrue(rows.indexOf(prod) < rows.indexOf(test), rows) // newest first
    // environmentIdWithoutRoot drops the leading "Environments/" from the stored id.
    assertTrue(rows.contains("\"environment\":\"Test\"") && rows.contains("\"environmentIdWithoutRoot\":\"dev/Test\""), rows)
    assertTrue(rows.contains("\"type\":\"Initial\"") && rows.contains("\"status\":\"DONE\"") && rows.contains("\"user\":\"admin\""), rows)

    // The download call answers with a token, not the file; taskId narrows the export to the test
    // task.
    val token = call("POST", s"/internal/reports/download/tasks?$range&taskId=$test", "[]").getContentAsString
    val csv = call("GET", s"/internal/download/$token").getContentAsString.split("\n")
    // A header line plus the one selected task.
    assertEquals(2, csv.length)
    assertTrue(csv(1).contains(s""""$test"""") && csv(1).contains("\"Environments/dev/Test\""), csv(1))
    // The token is used up by the first download, so a second fetch answers 404.
    assertEquals(404, call("GET", s"/internal/download/$token").getStatus)
  }

  @Test def aWidgetRangeThatEndsBeforeItBeginsIsRefused(): Unit = {
    // Begin is now and end is a day earlier.
    val answer = call("GET", s"/internal/reports/widgetdata?widgetType=deploymentTrend&begin=${date(DateTime.now)}&end=${date(DateTime.now.minusDays(1))}")
    assertEquals(400, answer.getStatus)
    assertTrue(answer.getContentAsString.contains("begin must be before end"), answer.getContentAsString)
  }
}
