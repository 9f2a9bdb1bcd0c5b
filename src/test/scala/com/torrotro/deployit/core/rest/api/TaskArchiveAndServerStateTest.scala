/*
 * Tests the task archive, reports, inspection, maintenance mode, artifact garbage collection and
 * session logout through the running web context. Most report tests share a deployment built
 * lazily once per test instance. It creates the CIs, prepares and runs an initial deployment over
 * REST, archives the task and waits until the deployed shop exists. runAndArchive archives a task
 * only after the engine reports EXECUTED. The report queries use range, a window from one day
 * before now to one day after. Two tests bypass call: the maintenance test runs the filter
 * directly, and inSession sends a session through the security filter chain instead of
 * credentials.
 */
package com.torrotro.deployit.core.rest.api

import java.io.File
import java.nio.file.Files
import javax.servlet.{Filter, Servlet}

import com.torrotro.deployit.{ServerState, WebContextTest}
import com.torrotro.deployit.engine.api.execution.TaskExecutionState
import com.torrotro.deployit.engine.tasker.IEngine
import com.torrotro.deployit.event.EventBusHolder
import com.torrotro.deployit.jetty.{DeployitSpringContextLoaderListener, MaintenanceModeFilter}
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm._
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.deployit.repository.sql.artifacts.FileArtifactDataRepository
import com.torrotro.deployit.test.ci.DummyFileArtifact
import com.torrotro.overthere.OperatingSystemFamily
import com.torrotro.overthere.local.LocalFile
import org.apache.commons.io.FileUtils
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertTrue}
import org.junit.jupiter.api.Test
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.mock.web.{MockFilterChain, MockHttpServletRequest, MockHttpServletResponse, MockHttpSession}
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.authority.AuthorityUtils
import org.springframework.security.core.context.SecurityContextImpl
import org.springframework.security.web.context.HttpSessionSecurityContextRepository
import org.springframework.web.servlet.DispatcherServlet

import scala.jdk.CollectionConverters._

/** What the task archive, its reports, inspection and the server's admin calls answer after the server's own jobs, behind the licence filter. */
class TaskArchiveAndServerStateTest extends WebContextTest("archivestate") {
  /**
   * Each use looks the bean up again from the web context rather than holding on to it.
   */
  private def engine = bean(classOf[IEngine])
  private def repository = bean(classOf[RepositoryService])
  /**
   * The main database's JdbcTemplate, used to seed and read the artifact data table directly.
   */
  private def jdbc = DeployitSpringContextLoaderListener.getWebApplicationContext.getBean("mainJdbcTemplate", classOf[JdbcTemplate])

  private def ci[T <: ConfigurationItem](t: String, id: String, values: (String, AnyRef)*): T = {
    val c = Type.valueOf(t).getDescriptor.newInstance[T](id)
    values.foreach { case (k, v) => c.setProperty(k, v) }
    c
  }

  /**
   * Polls every 20 ms for up to 20 seconds and returns the condition's final value, so a timeout
   * shows up as a false assertion rather than an exception.
   */
  private def await(condition: => Boolean): Boolean = {
    val end = System.currentTimeMillis() + 20000
    while (!condition && System.currentTimeMillis() < end) Thread.sleep(20)
    condition
  }

  /** Starts the task over REST; once it has executed, archives it. */
  private def runAndArchive(id: String): String = {
    // runTask runs the task and returns its final state. Only a task that executed is archived,
    // and the archive call must answer 204.
    assertEquals(TaskExecutionState.EXECUTED, runTask(id).getState)
    assertEquals(204, call("POST", s"/tasks/v2/$id/archive").getStatus)
    id
  }

  private val range = {
    // The plus sign of a positive zone offset is escaped as %2B because in a query string a bare +
    // decodes as a space.
    def date(d: DateTime) = d.toString("yyyy-MM-dd'T'HH:mm:ss.SSSZ").replace("+", "%2B")
    s"begin=${date(DateTime.now.minusDays(1))}&end=${date(DateTime.now.plusDays(1))}"
  }

  /** Version 1.0 of shop (one artifact) deployed by the admin over REST to env1, a server on a local host; the archived task. */
  private lazy val deployment: String = {
    val server = ci[Container]("test-v3.DummyJeeServer", "Infrastructure/host1/server")
    val env = ci[Environment]("udm.Environment", "Environments/env1")
    env.setMembers(java.util.Set.of(server))
    // Setting application as a property lets version.getApplication return that Application, which
    // is then created below.
    val version = ci[DeploymentPackage]("udm.DeploymentPackage", "Applications/shop/1.0", "application" -> ci[Application]("udm.Application", "Applications/shop"))
    val artifact = ci[DummyFileArtifact]("test-ci.DummyFileArtifact", "Applications/shop/1.0/a")
    // The artifact's content is a file holding the single character a, placed in a fresh temporary
    // directory.
    artifact.setFile(LocalFile.valueOf(Files.writeString(Files.createTempDirectory("pkg").resolve("a"), "a").toFile))
    version.addDeployable(artifact)
    // Parents come before children in this one call: host, server, environment, application,
    // package, artifact.
    repository.create(ci[Container]("overthere.LocalHost", "Infrastructure/host1"), server, env, version.getApplication, version, artifact)
    // prepare/initial returns a deployment, prepare/deployeds fills in its deployeds, and posting
    // the result returns the task id, which is then run and archived.
    val prepared = call("GET", "/deployment/prepare/initial?version=Applications/shop/1.0&environment=Environments/env1").getContentAsString
    val task = runAndArchive(call("POST", "/deployment", call("POST", "/deployment/prepare/deployeds", prepared).getContentAsString).getContentAsString)
    // The test waits until the deployed shop under env1 is in the repository before handing out
    // the task id.
    assertTrue(await(repository.exists("Environments/env1/shop")))
    task
  }

  /**
   * Adds up every quoted noOfSuccessfulDeployments value in a report. For example, matches of 1
   * and 0 give 1.
   */
  private def successful(report: String) = """"noOfSuccessfulDeployments":"(\d+)"""".r.findAllMatchIn(report).map(_.group(1).toInt).sum

  /**
   * The one deployment is made first, so both deployment reports below must still count exactly 1.
   * The control and inspection tasks archived here must not add to that count. The control task
   * must appear in the control report with its name and target.
   */
  @Test def controlAndInspectionTasksAreArchivedAsSuchNotAsDeployments(): Unit = {
    deployment
    repository.create(ci[ConfigurationItem]("overthere.LocalHost", "Infrastructure/checked"))
    // These control and inspection endpoints are called with XML, and each prepared body is posted
    // back unchanged.
    val prepare = call("GET", "/control/prepare/checkConnection/Infrastructure/checked", accept = "application/xml").getContentAsString
    val control = runAndArchive(call("POST", "/control", prepare, accept = "application/xml").getContentAsString)
    val prepared = call("POST", "/inspection/prepare", """<test-v3.DummyJeeCluster id="Infrastructure/cluster"/>""", accept = "application/xml").getContentAsString
    runAndArchive(call("POST", "/inspection", prepared, accept = "application/xml").getContentAsString)
    val controls = call("GET", s"/internal/reports/controltasks?$range").getContentAsString
    assertTrue(controls.contains(control) && controls.contains("\"taskName\":\"checkConnection\"") && controls.contains("\"controlTaskTargetCI\":\"Infrastructure/checked\""), controls)
    val block = call("GET", s"/internal/reports/taskblock/$control").getContentAsString
    assertTrue(block.contains("\"taskType\":\"CONTROL\""), block)
    val trend = call("GET", s"/internal/reports/widgetdata?widgetType=deploymentTrend&$range").getContentAsString
    val indicator = call("POST", s"/internal/reports/deploymentskeyindicator?$range", "[]").getContentAsString
    assertEquals((1, 1), (successful(indicator), successful(trend)), s"$trend\n$indicator") // the one deployment
  }

  @Test def anUnknownTaskIsNotFoundInTheArchive(): Unit = {
    // The two archive lookups and the engine's rollback give the same 404 message, differing only
    // in where the task was looked for.
    for ((method, path, where) <- Seq(("GET", "/task/none", "archive"), ("GET", "/tasks/v2/none", "archive"), ("POST", "/deployment/rollback/none", "engine"))) {
      val answer = call(method, path)
      assertEquals((404, s"The task with id [none] could not be found in the $where"), (answer.getStatus, answer.getContentAsString), path)
    }
  }

  @Test def reportsFilteredByEnvironmentFindItsDeploymentsByItsId(): Unit = {
    val task = deployment
    // The filter takes environments by full id, so the short name env1 below finds none.
    def byEnvironment(id: String) = call("POST", s"/internal/reports/tasks?$range&filterType=environment", s"""[{"id":"$id","type":"udm.Environment"}]""")
    assertEquals(("1", true), (byEnvironment("Environments/env1").getHeader("X-Total-Count"), byEnvironment("Environments/env1").getContentAsString.contains(task)))
    assertEquals("0", byEnvironment("env1").getHeader("X-Total-Count"))
    // A single instant picks the day. The deployments report under Environments for today must
    // include the task.
    val day = call("GET", s"/internal/reports/deployments?parent=Environments&date=${DateTime.now.toString("yyyy-MM-dd'T'HH:mm:ss.SSSZ").replace("+", "%2B")}")
    assertTrue(day.getContentAsString.contains(task), day.getContentAsString)
  }

  @Test def theStateBreakdownCountsOnlyTheDeploymentsOfItsRange(): Unit = {
    deployment
    // begin and end are whole days relative to now. The range -1 to 1 contains today's deployment
    // and gives 1, while -3 to -2 ends before it and gives 0.
    def breakdown(from: Int, to: Int) = {
      def date(days: Int) = DateTime.now.plusDays(days).toString("yyyy-MM-dd'T'HH:mm:ss.SSSZ").replace("+", "%2B")
      call("POST", s"/internal/reports/deploymentsstatebreakdown?filterType=environment&begin=${date(from)}&end=${date(to)}", """[{"id":"Environments/env1","type":"udm.Environment"}]""").getContentAsString
    }
    assertEquals((1, 0), (successful(breakdown(-1, 1)), successful(breakdown(-3, -2))))
  }

  @Test def theReportsShowThePackageOfTheDeployment(): Unit = {
    val task = deployment
    // taskId narrows the report to the one task. The package column shows application and version
    // as shop/1.0.
    val report = call("POST", s"/internal/reports/tasks?$range&taskId=$task", "[]").getContentAsString
    assertTrue(report.contains("\"package\":\"shop/1.0\""), report)
    // The download call answers with a token, and a GET of that token returns the CSV.
    val token = call("POST", s"/internal/reports/download/tasks?$range&taskId=$task", "[]").getContentAsString
    val csv = call("GET", s"/internal/download/$token").getContentAsString
    assertTrue(csv.contains("\"shop/1.0\""), csv)
  }

  @Test def anInspectedJbossServerIsAmongTheResultsWithWhatItsCliStepsRead(): Unit = {
    // The host's os is UNIX. The server's home is the stubs/middleware/jboss directory, resolved
    // from the working directory, and the version and ports asserted below are what the inspection
    // reads from it.
    repository.create(ci[ConfigurationItem]("overthere.LocalHost", "Infrastructure/jbhost", "os" -> OperatingSystemFamily.UNIX))
    repository.create(ci[ConfigurationItem]("jbossas.ServerV7", "Infrastructure/jbhost/jboss", "host" -> repository.read[ConfigurationItem]("Infrastructure/jbhost"),
      "home" -> new File("stubs/middleware/jboss").getAbsolutePath))
    val prepared = call("GET", "/inspection/prepare/Infrastructure/jbhost/jboss", accept = "application/xml").getContentAsString
    val task = call("POST", "/inspection", prepared, accept = "application/xml").getContentAsString
    // This task is run but not archived, and its inspected CIs are then fetched by task id.
    assertEquals(TaskExecutionState.EXECUTED, runTask(task).getState)
    val found = call("GET", s"/inspection/retrieve/$task", accept = "application/xml").getContentAsString
    assertTrue(found.contains("<jbossas.ServerV7 id=\"Infrastructure/jbhost/jboss\"") && found.contains("<version>7.1.1</version>")
      && found.contains("<httpPort>8080</httpPort>") && found.contains("<ajpPort>8009</ajpPort>"), found)
  }

  @Test def environmentsAndHostsShowWhoDeployedLast(): Unit = {
    deployment
    val hosts = call("GET", "/environment/Environments/env1/hosts").getContentAsString
    assertTrue(hosts.contains("\"Infrastructure/host1\"") && hosts.contains("\"lastDeploymentBy\":\"admin\""), hosts)
    val environments = call("GET", "/host/Infrastructure/host1/environments").getContentAsString
    assertTrue(environments.contains("\"lastDeploymentBy\":\"admin\""), environments)
  }

  @Test def maintenanceModeIsTheServersStateAndBlocksWhatItForbids(): Unit = {
    // ServerState has to be on the event bus for the maintenance calls to change what
    // /server/state reports.
    EventBusHolder.register(ServerState.getInstance()) // as Server.start does
    // Picks the MaintenanceModeFilter instance out of the context root's filters so it can be
    // called directly.
    val maintenance = server.getContextRoot.getServletHandler.getFilters.map(_.getFilter).collectFirst { case f: MaintenanceModeFilter => f }.get
    // Sends a task start request through the filter alone. A 503 means the filter refused it
    // before reaching the empty chain.
    def blocked = {
      val response = new MockHttpServletResponse
      maintenance.doFilter(new MockHttpServletRequest("POST", "/deployit/tasks/v2/some-task/start"), response, new MockFilterChain)
      response.getStatus == 503
    }
    assertEquals(204, call("POST", "/server/maintenance/start", accept = "application/xml").getStatus)
    try {
      assertTrue(call("GET", "/server/state", accept = "application/xml").getContentAsString.contains("MAINTENANCE"))
      assertTrue(blocked)
    } finally assertEquals(204, call("POST", "/server/maintenance/stop", accept = "application/xml").getStatus)
    assertTrue(call("GET", "/server/state", accept = "application/xml").getContentAsString.contains("RUNNING"))
    assertFalse(blocked)
  }

  @Test def garbageCollectionRemovesTheArtifactContentNoArtifactRefersTo(): Unit = {
    val app = ci[Application]("udm.Application", "Applications/gc")
    val version = ci[DeploymentPackage]("udm.DeploymentPackage", "Applications/gc/1.0", "application" -> app)
    // The stored checksum is read back from the repository and used as the kept key for both the
    // data row and its file.
    val artifact = ci[DummyFileArtifact]("test-ci.DummyFileArtifact", "Applications/gc/1.0/kept", "checksum" -> "0a1b2c3d4e")
    repository.create(app, version, artifact)
    val kept = repository.read[SourceArtifact](artifact.getId).getChecksum
    // Two content rows: one referenced by the artifact and one referenced by nothing.
    Seq(kept, "5f6e7d8c9b").foreach(c => jdbc.update("insert into XLD_ARTIFACT_DATA (checksum, content) values (?, ?)", c, c.getBytes))
    val store = bean(classOf[FileArtifactDataRepository])
    val existed = store.root.exists
    // Files for both checksums sit at the paths the store derives from them, plus one file named
    // elsewhere that follows no checksum path.
    val files = Seq(kept, "5f6e7d8c9b", "elsewhere").map(c => new File(store.root, if (c == "elsewhere") c else store.refFromChecksum(c)))
    try {
      // Each file's content is its own name.
      files.foreach(f => FileUtils.writeStringToFile(f, f.getName, "UTF-8"))
      assertEquals(204, call("POST", "/server/gc", accept = "application/xml").getStatus)
      assertEquals(List(kept), jdbc.queryForList("select checksum from XLD_ARTIFACT_DATA", classOf[String]).asScala.toList)
      // The call deletes the unreferenced row and its file, keeps the referenced row and file, and
      // leaves the elsewhere file in place.
      assertEquals(List(true, false, true), files.map(_.exists))
    } finally if (existed) files.foreach(_.delete()) else { FileUtils.deleteDirectory(store.root); store.root.getParentFile.delete() }
  }

  /** A request of the browser's session: no credentials but its session (through the security filter chain to the REST dispatcher). */
  private def inSession(method: String, path: String, session: MockHttpSession, body: String = null): MockHttpServletResponse = {
    // The Spring DispatcherServlet registered on the context root is the end of the chain.
    val dispatcher = server.getContextRoot.getServletHandler.getServlets.find(_.getServlet.isInstanceOf[DispatcherServlet]).get.getServlet
    val request = new MockHttpServletRequest(server.getContextRoot.getServletContext, method, "/deployit" + path)
    // The servlet path and path info are set by hand so the dispatcher sees the path under
    // /deployit.
    request.setServletPath("/deployit")
    request.setPathInfo(path)
    request.setSession(session)
    request.addHeader("Accept", "application/xml")
    if (body != null) { request.setContentType("application/json"); request.setContent(body.getBytes) }
    val response = new MockHttpServletResponse
    // The security filter chain runs before the dispatcher and must authenticate the request from
    // the session alone.
    new MockFilterChain(dispatcher: Servlet, DeployitSpringContextLoaderListener.getWebApplicationContext.getBean("springSecurityFilterChain", classOf[Filter])).doFilter(request, response)
    response
  }

  @Test def aUserNotAllowedToLogInDoesNotAndLogoutEndsTheSessionsLogin(): Unit = {
    // dave can sign in with basic credentials until loginAllowed is set to false. After that the
    // same password gets 401.
    assertEquals(200, call("POST", "/security/user/dave", """{"username":"dave","password":"d4vE-pw1","userProfile":{"fullName":"Dave"}}""").getStatus)
    assertEquals(200, call("GET", "/server/state", accept = "application/xml", user = "dave:d4vE-pw1").getStatus)
    assertEquals(204, call("PUT", "/security/user/dave/update", """{"username":"dave","userProfile":{"fullName":"Dave","loginAllowed":false,"isInternal":true}}""").getStatus)
    assertEquals(401, call("GET", "/server/state", accept = "application/xml", user = "dave:d4vE-pw1").getStatus)

    val session = new MockHttpSession(server.getContextRoot.getServletContext)
    // A security context for admin with ROLE_ADMIN is stored under the key that Spring Security's
    // session repository reads, so the session alone counts as logged in.
    session.setAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY,
      new SecurityContextImpl(new UsernamePasswordAuthenticationToken("admin", null, AuthorityUtils.createAuthorityList("ROLE_ADMIN"))))
    assertEquals(200, inSession("GET", "/server/state", session).getStatus)
    // Logout must invalidate the session, so the next request that uses it gets 401.
    assertEquals(200, inSession("POST", "/security/logout", session, "{}").getStatus)
    assertTrue(session.isInvalid)
    assertEquals(401, inSession("GET", "/server/state", session).getStatus)
  }
}
