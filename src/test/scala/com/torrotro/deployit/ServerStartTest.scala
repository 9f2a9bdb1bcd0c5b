/*
 * Boots the server once for the whole class, the way its launcher does: on a free port, with the
 * repository in an in-memory Derby database and no licence installed. Most tests then drive it
 * through mock requests. The call helper sends each mock request through the Spring security
 * filter chain straight to the REST DispatcherServlet, so it never passes the licence filter; only
 * the real-HTTP test meets that filter and gets 402. Every test shares this one server and
 * database. Each test therefore creates its users under names of its own, and settings, roles and
 * archived tasks left by one test stay visible to the others.
 */
package com.torrotro.deployit

import java.io.File
import java.net.{HttpURLConnection, ServerSocket, URL}
import java.util.Base64
import javax.servlet.{Filter, Servlet}

import com.torrotro.deployit.engine.api.execution.{StepState, TaskExecutionState}
import com.torrotro.deployit.engine.spi.command.{CreateCiCommand, DeleteCiCommand}
import com.torrotro.deployit.event.EventBusHolder
import com.torrotro.deployit.engine.tasker.{BlockBuilders, IEngine, TaskSpecification, TaskStep}
import com.torrotro.deployit.jetty.DeployitSpringContextLoaderListener
import com.torrotro.deployit.plugin.test.v3.step.DummyLoggingStep
import com.torrotro.deployit.security.{Role, RoleService, UserService}
import com.torrotro.deployit.security.service.UserCredentialsService
import org.joda.time.LocalDate
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import com.torrotro.deployit.util.{DeployitKeys, PasswordEncrypter}
import java.nio.file.Files
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.stitch.model.ci.GitSource
import com.torrotro.deployit.plugin.stitch.service.engine.index.BranchSyncStarter
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.deployit.service.controltask.ControlTaskService
import org.apache.commons.io.FileUtils
import org.eclipse.jgit.api.Git
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.springframework.mock.web.{MockFilterChain, MockHttpServletRequest, MockHttpServletResponse}
import org.springframework.web.servlet.DispatcherServlet

/** The server as the launcher builds it, on an in-memory database and without a licence. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ServerStartTest {
  /**
   * Set once in start and used by every helper; it is null until then.
   */
  private var server: Server = _
  /**
   * Found by binding an ephemeral socket and releasing it at once, so the server can bind the same
   * number. The real-HTTP licence test connects to it directly.
   */
  private val port = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }

  @BeforeAll def start(): Unit = {
    // Both properties are set before the Server is built so the context sees them while it loads.
    // The database name gives this class its own in-memory store, which create=true makes on first
    // connect.
    System.setProperty("derby.stream.error.file", "target/derby.log")
    System.setProperty("xl.repository.database.db-url", "jdbc:derby:memory:serverstart;create=true")
    PasswordEncrypter.init(DeployitKeys.DEFAULT_PASSWORD_ENCRYPTION_KEY) // as the launcher does before the context loads
    val config = new ServerConfiguration
    config.setHttpPort(port)
    config.setAdminPassword("s3cret")
    // An empty argument array gives the options of a launch with no command-line flags.
    server = new Server("test server", config, ServerLaunchOptions.parseCommandLine(Array()))
    // Starting Jetty is what loads the Spring web application context, which every helper later
    // fetches from DeployitSpringContextLoaderListener. The check right after the start runs once,
    // before any test.
    server.getContextRoot.getServer.start()
    DeployitSpringContextLoaderListener.checkCorrectlyInitialized()
  }

  @AfterAll def stop(): Unit = {
    // Nothing here drops the in-memory database; the other test classes each use a database name
    // of their own.
    server.getContextRoot.getServer.stop()
    FileUtils.deleteDirectory(new File("work")) // WorkDirFactory's, in the working directory
  }

  /** A request through the security filter chain to the REST dispatcher, behind the licence filter. */
  private def get(path: String, user: String, password: String, accept: String = "application/xml"): MockHttpServletResponse =
    // Same as call with GET, except that user and password must be given and the default Accept is
    // XML rather than JSON.
    call("GET", path, user, password, accept)

  private def call(method: String, path: String, user: String = "admin", password: String = "s3cret", accept: String = "application/json", body: String = null): MockHttpServletResponse = {
    // Both objects are looked up again on every call: the dispatcher by its class among the
    // servlets Jetty holds, and the security filter by its bean name in the web context. The .get
    // throws if no DispatcherServlet is registered.
    val dispatcher = server.getContextRoot.getServletHandler.getServlets.find(_.getServlet.isInstanceOf[DispatcherServlet]).get.getServlet
    val security = DeployitSpringContextLoaderListener.getWebApplicationContext.getBean("springSecurityFilterChain", classOf[Filter])
    // span splits at the first question mark. For example "/banner?kind=MAINTENANCE" gives
    // pathInfo "/banner" and query "?kind=MAINTENANCE", and the tail below drops the mark. Only
    // the query string is set; no request parameters are added.
    val (pathInfo, query) = path.span(_ != '?')
    val request = new MockHttpServletRequest(server.getContextRoot.getServletContext, method, "/deployit" + pathInfo)
    if (query.nonEmpty) request.setQueryString(query.tail)
    // A body is always sent as JSON, whatever the Accept header asks for.
    if (body != null) { request.setContentType("application/json"); request.setContent(body.getBytes) }
    // Servlet path and path info are split by hand, as a /deployit mapping would split the URI, so
    // the dispatcher routes on the path info, such as /server/info.
    request.setServletPath("/deployit")
    request.setPathInfo(pathInfo)
    request.addHeader("Accept", accept)
    // The credentials are joined as user:password, for example admin:s3cret, then Base64-encoded
    // with the platform's default charset.
    request.addHeader("Authorization", "Basic " + Base64.getEncoder.encodeToString(s"$user:$password".getBytes))
    val response = new MockHttpServletResponse
    // The chain runs the security filter first and the dispatcher only if the filter passes the
    // request on. The mock response returns whatever status and body they left.
    new MockFilterChain(dispatcher: Servlet, security).doFilter(request, response)
    response
  }

  /**
   * The default Accept of get asks for XML, hence the <server-info element. The type list is asked
   * for as JSON and checked for its array-of-objects shape, a core.Directory entry and a
   * properties array.
   */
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

  /**
   * Values set straight in the shared metric registry show up as MBean attributes named by metric
   * and key joined with a dot: test.Requests with key /info becomes test.Requests./info. Reading
   * the jdbc.Statement.Durations name is expected to throw AttributeNotFoundException.
   */
  @Test def metricsAreReadOverJmxWithoutTheStatementTypes(): Unit = {
    val (jmx, name) = (java.lang.management.ManagementFactory.getPlatformMBeanServer, new javax.management.ObjectName("com.torrotro.deployit:type=Metrics"))
    com.tqdev.metrics.core.MetricRegistry.getInstance.set("test.Requests", "/info", 3L)
    com.tqdev.metrics.core.MetricRegistry.getInstance.set("jdbc.Statement.Durations", "select 1", 5L)
    assertEquals(3L, jmx.getAttribute(name, "test.Requests./info"))
    org.junit.jupiter.api.Assertions.assertThrows(classOf[javax.management.AttributeNotFoundException], () => jmx.getAttribute(name, "jdbc.Statement.Durations"))
  }

  @Test def stitchResourcesAnswerFromGitAndTheStitchTables(): Unit = {
    // A throwaway Git repository holds one rules file on master plus the branches feature-1 and
    // other. Only feature-1 matches the regex feature-.* set below.
    val repo = Files.createTempDirectory("stitch-branches")
    Files.writeString(repo.resolve("stitch-rules.yaml"), "kind: Rules\nmetadata: {namespace: demo}\nspec:\n  - name: set-port\n" +
      "    condition: {deployedType: file.File}\n    processor: [{type: patch, description: adds a, parameters: {patch: [{op: add, path: /a, value: 1}]}}]\n")
    val git = Git.init().setDirectory(repo.toFile).call()
    git.add().addFilepattern(".").call()
    git.commit().setMessage("init").setAuthor("dev", "dev@example.com").setCommitter("dev", "dev@example.com").call()
    Seq("feature-1", "other").foreach(b => git.branchCreate().setName(b).call())
    git.close()
    // The GitSource is made through its type descriptor with the id Configuration/branches and
    // pointed at the local repository by its file URI.
    val source = Type.valueOf("stitch.GitSource").getDescriptor.newInstance[GitSource]("Configuration/branches")
    source.setRepositoryUrl(repo.toUri.toString)
    source.setMasterBranchName("master")
    source.setBranchRegex("feature-.*")
    // created by its command: the source's listener starts its synchronizeSource control task (a @Delegate of the type definition)
    EventBusHolder.publish(new CreateCiCommand(source))
    // the admin has no credentials of his own in his profile: the source's are used
    val branches = get("/stitch/changeset/Configuration/branches/branches", "admin", "s3cret", "application/json")
    // Only feature-1 matches feature-.*, so master and other are left out of the list.
    assertEquals((200, "[\"feature-1\"]"), (branches.getStatus, branches.getContentAsString))
    // A def, so each use sends a fresh request and sees the current sync state.
    def states = get("/stitch/source/states", "admin", "s3cret", "application/json").getContentAsString
    (1 to 100).find(_ => states.contains("SUCCESS") || { Thread.sleep(100); false })
    // The loop above retries up to 100 times with 100 ms pauses, about ten seconds, and never
    // fails by itself. This assertion fails if the sync has not reached SUCCESS by then.
    assertTrue(states.contains("\"sourcePath\":\"Configuration/branches\"") && states.contains("\"status\":\"SUCCESS\""), states)
    val namespaces = get("/stitch/namespace", "admin", "s3cret", "application/json")
    // One namespace, demo, comes from the rules file's metadata and is counted in the
    // X-Total-Count header.
    assertEquals((200, "1"), (namespaces.getStatus, namespaces.getHeader("X-Total-Count")))
    // the synced rule, listed from the Stitch tables with its source
    def rules = get("/stitch/rule?page=0&resultsPerPage=10", "admin", "s3cret", "application/json")
    // rules is a def and is sent again on each use, so the check after the delete reads the table
    // as it is then.
    assertEquals((200, "1"), (rules.getStatus, rules.getHeader("X-Total-Count")))
    assertTrue(rules.getContentAsString.matches(".*\"name\":\"set-port\",\"namespace\":\"demo\",\"sourceId\":\"Configuration/branches\".*"), rules.getContentAsString)
    // a branch sync: the control task gets the branch as its parameter and indexes the branch's rules
    val ctx = DeployitSpringContextLoaderListener.getWebApplicationContext
    // The branch scan is started directly with beans from the web context and an admin token
    // without credentials, not over REST. Its result shows up only later, hence the polling below.
    BranchSyncStarter.scanBranchesSource(ctx.getBean(classOf[ControlTaskService]), ctx.getBean(classOf[RepositoryService]).read[GitSource]("Configuration/branches"),
      "feature-1", new UsernamePasswordAuthenticationToken("admin", null))
    def branchRules = get("/stitch/rule/branch?sourceId=Configuration/branches&branchName=feature-1", "admin", "s3cret", "application/json").getContentAsString
    (1 to 100).find(_ => branchRules.contains("set-port") || { Thread.sleep(100); false })
    // The branch rules answer must carry the branch name the scan was started with.
    assertTrue(branchRules.contains("\"branchName\":\"feature-1\""), branchRules)
    // deleted by its command: the lifecycle hook cleans its rules of every branch, the listener drops its sync states
    EventBusHolder.publish(new DeleteCiCommand("Configuration/branches"))
    // states and rules are defs, so both are requested anew after the delete and must both be
    // empty JSON arrays. No wait is made before this check.
    assertEquals(("[]", "[]"), (states, rules.getContentAsString))
  }

  /**
   * A wrong Basic password is refused with 401 in the security chain.
   */
  @Test def wrongPasswordIsRefused(): Unit = assertEquals(401, get("/server/info", "admin", "wrong").getStatus)

  /**
   * This is the only test over real HTTP, so the request passes Jetty's own filter setup,
   * including the licence filter. With no licence installed, the server answers 402 even for valid
   * admin credentials.
   */
  @Test def withoutLicenceTheApiAnswers402(): Unit = {
    val connection = new URL(s"http://localhost:$port/deployit/server/info").openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder.encodeToString("admin:s3cret".getBytes))
    assertEquals(402, connection.getResponseCode)
  }

  @Test def bannerIsSetByAdminAndReadByKind(): Unit = {
    // The PUT answers 204. A banner read back by its kind returns what was stored, a kind never
    // set returns empty content, and a read with no kind at all is a 400.
    assertEquals(204, call("PUT", "/banner", body = """{"kind":"MAINTENANCE","content":"down at 6"}""").getStatus)
    assertEquals("""{"kind":"MAINTENANCE","content":"down at 6"}""", call("GET", "/banner?kind=MAINTENANCE").getContentAsString)
    assertEquals("""{"kind":"INFORMATION","content":""}""", call("GET", "/banner?kind=INFORMATION").getContentAsString)
    assertEquals(400, call("GET", "/banner").getStatus)
  }

  /**
   * The admin's settings are echoed on PUT and stay on the shared server for later tests. A plain
   * user made through UserService may not change them and gets 403.
   */
  @Test def generalSettingsAreChangedByAdminOnly(): Unit = {
    val red = """{"headerColor":"red","instanceName":"Test","logoFile":""}"""
    assertEquals(red, call("PUT", "/settings/general", body = red).getContentAsString)
    assertEquals(red, call("GET", "/settings/general").getContentAsString)
    DeployitSpringContextLoaderListener.getWebApplicationContext.getBean(classOf[UserService]).create("carol", "c4rol")
    assertEquals(403, call("PUT", "/settings/general", "carol", "c4rol", body = red).getStatus)
  }

  @Test def aUserListsTheRolesAssignedToHim(): Unit = {
    val context = DeployitSpringContextLoaderListener.getWebApplicationContext
    context.getBean(classOf[UserService]).create("dave", "d4ve")
    // Role ids are left null for the service to fill. The role with no principals must not appear
    // in the user's own list, which holds only deployers.
    context.getBean(classOf[RoleService]).writeRoleAssignments(
      java.util.List.of(new Role(null, "deployers", java.util.List.of("dave")), new Role(null, "viewers")))
    assertEquals("""["deployers"]""", call("GET", "/security/role/roles/me", "dave", "d4ve").getContentAsString)
  }

  /**
   * A new user put into role ops over REST at first gets 403 on the global permissions. An unknown
   * permission such as fly is refused with 400. After security#edit is granted, the same user may
   * read, and the permissions come back sorted: sent as security#edit, login and read as login,
   * security#edit.
   */
  @Test def rolesArePermittedOverRestAndTheGrantTakesEffect(): Unit = {
    DeployitSpringContextLoaderListener.getWebApplicationContext.getBean(classOf[UserService]).create("erin", "3rin")
    assertEquals(204, call("PUT", "/internal/security/roles/principals", body = """[{"role":{"name":"ops"},"principals":["erin"]}]""").getStatus)
    assertTrue(call("GET", "/internal/security/roles").getContentAsString.contains("\"name\":\"ops\""))
    assertEquals(403, call("GET", "/internal/security/roles/permissions/global", "erin", "3rin").getStatus)
    assertEquals(400, call("PUT", "/internal/security/roles/permissions/global", body = """[{"role":{"name":"ops"},"permissions":["fly"]}]""").getStatus)
    assertEquals(204, call("PUT", "/internal/security/roles/permissions/global", body = """[{"role":{"name":"ops"},"permissions":["security#edit","login"]}]""").getStatus)
    val read = call("GET", "/internal/security/roles/permissions/global", "erin", "3rin") // erin's role now may edit security
    assertEquals(200, read.getStatus)
    assertTrue(read.getContentAsString.contains(""""name":"ops"},"permissions":["login","security#edit"]"""), read.getContentAsString)
  }

  @Test def usersAreCreatedWithProfilesAndReadBySecurityEditorsOnly(): Unit = {
    // A POST to the user's path creates the user with a profile. A second POST for the same name
    // gets 409.
    val created = call("POST", "/security/user/frank", body = """{"username":"frank","password":"fr4nk","userProfile":{"fullName":"Frank F","email":"frank@example.com"}}""")
    assertEquals(200, created.getStatus, created.getContentAsString)
    val read = call("GET", "/security/user/frank").getContentAsString
    assertTrue(read.contains("\"username\":\"frank\"") && read.contains("\"fullName\":\"Frank F\"") && read.contains("\"isInternal\":true"), read)
    assertEquals(409, call("POST", "/security/user/frank", body = """{"username":"frank","password":"x"}""").getStatus)
    // The filter k f, sent as k%20f, spans the space in the full name created above, whose letters
    // there are k and F, so the match ignores case.
    val listed = call("GET", "/security/user/list?fullName=k%20f")
    assertEquals(("1", true), (listed.getHeader("X-Total-Count"), listed.getContentAsString.contains("\"username\":\"frank\"")), listed.getContentAsString)
    // An email with no at sign makes the create fail with 400, and the user is not stored, so
    // reading it gives 404.
    assertEquals(400, call("POST", "/security/user/gina", body = """{"username":"gina","password":"g1na","userProfile":{"email":"no-at-sign"}}""").getStatus)
    assertEquals(404, call("GET", "/security/user/gina").getStatus)
    // Users are read by security editors only, so even the user's own record is refused with 403.
    assertEquals(403, call("GET", "/security/user/frank", "frank", "fr4nk").getStatus)
  }

  /**
   * Registers a task straight with the engine, starts it over REST, waits for it to run, archives
   * it and finds it again by a date query. Other users get 403 on it, and assigning an unknown
   * task gives 400.
   */
  @Test def taskIsStartedReadArchivedAndFoundInTheArchive(): Unit = {
    val context = DeployitSpringContextLoaderListener.getWebApplicationContext
    val engine = context.getBean(classOf[IEngine])
    val id = engine.register(new TaskSpecification(null, "Rest task", new UsernamePasswordAuthenticationToken("admin", null), null,
      BlockBuilders.steps("Steps", java.util.Arrays.asList(new TaskStep(new DummyLoggingStep(3, 1)): StepState)).build(), null, true, true))
    assertEquals(204, call("POST", s"/tasks/v2/$id/start").getStatus)
    val end = System.currentTimeMillis() + 10000
    // Polls the engine every 10 ms for up to ten seconds. A timeout is not a failure in itself;
    // the next assertion catches it.
    while (engine.retrieve(id).getState != TaskExecutionState.EXECUTED && System.currentTimeMillis() < end) Thread.sleep(10)
    val state = call("GET", s"/tasks/v2/$id")
    assertTrue(state.getContentAsString.contains("\"state\":\"EXECUTED\""), state.getContentAsString)
    assertEquals(204, call("POST", s"/tasks/v2/$id/archive").getStatus)
    // The window runs from yesterday to tomorrow, so today's run is covered whatever the time of
    // day. LocalDate prints as yyyy-MM-dd, and exactly one archived task must fall in it.
    val found = call("GET", s"/tasks/v2/query?begindate=${LocalDate.now.minusDays(1)}&enddate=${LocalDate.now.plusDays(1)}")
    assertEquals(200, found.getStatus)
    assertTrue(found.getContentAsString.contains(id), found.getContentAsString)
    assertEquals("1", found.getHeader("X-Total-Count"))
    context.getBean(classOf[UserService]).create("bob", "b0b")
    assertEquals(403, call("GET", s"/tasks/v2/$id", "bob", "b0b").getStatus)
    assertEquals(400, call("POST", "/tasks/v2/no-such-task/assign/bob").getStatus)
  }

  /**
   * Both credentials are posted as default, and the later update marks the first one default
   * again. The second one's stored default then reads false, so only one credential is the default
   * at a time.
   */
  @Test def aUserKeepsHisProfileAndCredentials(): Unit = {
    val context = DeployitSpringContextLoaderListener.getWebApplicationContext
    context.getBean(classOf[UserService]).create("hank", "h4nk")
    def hank(method: String, path: String, body: String = null) = call(method, path, "hank", "h4nk", body = body)
    assertEquals(204, hank("PUT", "/user/profiles/hank", """{"analyticsEnabled":false}""").getStatus)
    val git = hank("POST", "/user/credentials/hank", """{"label":"git","username":"h","password":"pw","default":true}""").getContentAsString
    assertEquals(200, hank("POST", "/user/credentials/hank", """{"label":"ssh","privateKey":"k","default":true}""").getStatus)
    // The id is the first run of digits in the create answer, for example 7 from {"id":7}.
    val id = """\d+""".r.findFirstIn(git).get
    assertEquals(s"""{"id":$id}""", hank("PUT", "/user/credentials/hank", s"""{"id":$id,"label":"git2","username":"h","default":true}""").getContentAsString)
    assertTrue(hank("GET", "/user/credentials/hank/default").getContentAsString.contains(s""""id":$id,"label":"git2""""))
    val stored = context.getBean(classOf[UserCredentialsService]).findDefaultCredentialsByProfileUsername("hank").password.get
    // The update above sent no password, yet the stored one still decrypts to pw, so an update
    // without a password keeps the old one. It is also stored encrypted, with no plain pw in it.
    assertEquals(("pw", false), (PasswordEncrypter.getInstance.decrypt(stored), stored.contains("pw")))
    val profile = hank("GET", "/user/profiles/hank").getContentAsString
    // The profile lists credentials without their secrets; the word pw must not appear anywhere in
    // it.
    assertTrue(profile.contains("\"analyticsEnabled\":false") && profile.contains("\"label\":\"ssh\",\"username\":null,\"email\":null,\"default\":false") && !profile.contains("pw"), profile)
    // A user gets 403 on another user's profile, while an unknown profile and an unknown
    // credential id both give 404.
    assertEquals((403, 404, 404), (hank("GET", "/user/profiles/admin").getStatus, call("GET", "/user/profiles/nobody").getStatus,
      hank("PUT", "/user/credentials/hank", """{"id":999,"label":"x"}""").getStatus))
  }

  @Test def securityRoutesRefuseUnknownPermissionsAndNonEditors(): Unit = {
    DeployitSpringContextLoaderListener.getWebApplicationContext.getBean(classOf[UserService]).create("ivy", "1vy")
    // The admin may ask about login (200) but not about the unknown permission fly (400). A plain
    // user is refused (403) on both permission routes.
    assertEquals((200, 400, 403, 403), (get("/security/permission/login/global", "admin", "s3cret").getStatus, get("/security/permission/fly/global", "admin", "s3cret").getStatus,
      get("/security/permissions/global", "ivy", "1vy").getStatus, get("/security/permission/login/global", "ivy", "1vy").getStatus))
  }

  /**
   * All three are read with get's default XML Accept, hence the <type> elements and the >default<
   * orchestrator name.
   */
  @Test def referenceDataDescribesTypesAndNamesOrchestrators(): Unit = {
    val (dir, all, orchestrators) = (get("/reference/descriptors/core.Directory", "admin", "s3cret").getContentAsString,
      get("/reference/descriptors", "admin", "s3cret").getContentAsString, get("/reference/orchestrators", "admin", "s3cret").getContentAsString)
    assertTrue(dir.contains("<type>core.Directory</type>") && all.contains("<type>overthere.SshHost</type>"), dir)
    assertTrue(orchestrators.contains(">default<"), orchestrators)
  }
}
