/*
 * Runs real deployments from start to end inside a Spring context backed by an embedded Derby
 * database. CIs go into the SQL repository, DeploymentService turns a deployment into a
 * specification and then a task, and the task engine executes that task on the local host, where
 * the middleware under stubs/middleware plays the targets. PluginPlanning supplies the planner and
 * the rule registry from one classpath scan of the plugin packages. `deploy` creates the
 * application and its package and hands the specification to `run`, which registers the task,
 * starts it, waits for an end state and returns the state together with each step's log.
 */
package com.torrotro.deployit.plugin

import java.io.File
import java.nio.file.Files
import java.util.concurrent.{CountDownLatch, TimeUnit}
import javax.crypto.spec.SecretKeySpec

import ai.digital.configuration.central.deploy.{CommandWhitelistProperties, Roles}
import com.torrotro.deployit.core.sql.MainDatabase
import com.torrotro.deployit.deployment.planner.{DeploymentPlanner, MultiDeltaSpecification, Planner}
import com.torrotro.deployit.deployment.rules.{PlanCreationContextFactory, RuleRegistry}
import com.torrotro.deployit.engine.api.dto.Deployment
import com.torrotro.deployit.engine.api.execution.TaskExecutionState
import com.torrotro.deployit.engine.spi.execution.{ExecutionStateListener, StepExecutionStateEvent, TaskExecutionStateEvent}
import com.torrotro.deployit.engine.tasker.repository.sql.SqlActiveTaskRepository
import com.torrotro.deployit.engine.tasker.{IEngine, TaskExecutionEngine}
import com.torrotro.deployit.plugin.PluginStepsTest.{ci, localHost}
import com.torrotro.deployit.io.{DerivedArtifactFile, SourceArtifactFile}
import com.torrotro.deployit.plugin.api.udm._
import com.torrotro.deployit.plugin.generic.deployed.CopiedArtifact
import com.torrotro.deployit.plugin.cmd.whitelist.validator.CommandWhitelistValidatorHolder
import com.torrotro.deployit.plugin.test.it.PythonHost
import com.torrotro.deployit.plugin.was.container.WasVersion
import com.torrotro.deployit.repository.sql.{CiHistoryRepository, SqlCiRepository, SqlRepositoryService}
import com.torrotro.deployit.repository.{RepositoryAdapterFactory, RepositoryService, RepositoryServiceHolder, WorkDir}
import com.torrotro.deployit.security.Role
import com.torrotro.deployit.security.sql.SqlRoleService
import com.torrotro.deployit.service.deployment.DeploymentService
import com.torrotro.deployit.task.archive.sql.SqlTaskArchive
import com.torrotro.deployit.util.PasswordEncrypter
import com.torrotro.overthere.local.LocalFile
import nl.javadude.scannit.scanner.{MethodAnnotationScanner, TypeAnnotationScanner}
import nl.javadude.scannit.{Configuration => ScanConfig, Scannit}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.springframework.context.annotation.{Bean, Configuration}
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.context.SecurityContextHolder

import scala.jdk.CollectionConverters._

/** The planner and the rules of the plugin families, as the server scans them. */
@Configuration
class PluginPlanning {
  /**
   * Each package suffix gets the common prefix, so "plugin.was" becomes
   * "com.torrotro.deployit.plugin.was". Because the value is lazy, the scan runs once and both
   * beans share it.
   */
  private lazy val scannit = new Scannit(Seq("deployment", "plugin.cmd", "plugin.generic", "plugin.was", "plugin.test.it")
    .foldLeft(ScanConfig.config())((c, p) => c.scan("com.torrotro.deployit." + p)).`with`(new MethodAnnotationScanner, new TypeAnnotationScanner))
  @Bean def planner: Planner = DeploymentPlanner.withOrchestrators(scannit)
  @Bean def ruleRegistry: RuleRegistry = RuleRegistry.fromJavaRules(scannit)
}

class PluginDeploymentTest {
  // The boot runs in the constructor because this class has no @BeforeAll of its own. JUnit builds
  // one instance per test method, so it runs before each test.
  PluginStepsTest.boot()
  PasswordEncrypter.init(new SecretKeySpec(new Array[Byte](16), "AES"))
  /**
   * Only the listed classes make up the context, all sharing a Derby database named "plugins". The
   * engine, the deployment service and the planning configuration all resolve against this
   * context.
   */
  private val context = MainDatabase.context(MainDatabase.derby("plugins"), classOf[SqlCiRepository], classOf[CiHistoryRepository],
    classOf[SqlRepositoryService], classOf[RepositoryServiceHolder], classOf[SqlActiveTaskRepository], classOf[SqlTaskArchive], classOf[SqlRoleService],
    classOf[TaskExecutionEngine], classOf[PluginPlanning], classOf[RepositoryAdapterFactory], classOf[PlanCreationContextFactory], classOf[DeploymentService])
  private val repository = context.getBean(classOf[RepositoryService])
  private val engine = context.getBean(classOf[IEngine])

  /** Deploys the deployeds as a new application on the environment; the task's end state and its steps' logs by description. */
  private def deploy(env: Environment, name: String, deployeds: ConfigurationItem*) = {
    val app = ci[Application]("udm.Application", s"Applications/$name")
    val version = ci[DeploymentPackage]("udm.DeploymentPackage", s"Applications/$name/1.0", "application" -> app)
    // Only the deployables that deployeds carry are stored, and a deployed without one adds
    // nothing here. The deployeds themselves reach the server only through the Deployment object.
    repository.create(Seq(app, version) ++ deployeds.collect { case d: Deployed[_, _] if d.getDeployable != null => d.getDeployable }: _*)
    val deployment = new Deployment
    // The deployed application's id is the environment id plus the name, for example
    // "Environments/env/shop".
    deployment.setDeployedApplication(ci[DeployedApplication]("udm.DeployedApplication", s"${env.getId}/$name", "version" -> version, "environment" -> env))
    deployment.setDeployeds(deployeds.asJava)
    run(service.prepareInitialSpecification(deployment, java.util.Map.of()))
  }

  /**
   * Fetched on first use from the same context as the engine.
   */
  private lazy val service = context.getBean(classOf[DeploymentService])

  /**
   * Each run gets a fresh temporary work directory. The logs come back keyed by step description,
   * so when two steps share a description the later one wins.
   */
  private def run(spec: MultiDeltaSpecification) = {
    val task = service.getTaskFullSpecification(spec, new WorkDir(LocalFile.from(Files.createTempDirectory("work").toFile)))
    val ended = new CountDownLatch(1) // after the service's own listeners (which write the repository) have run
    task.getListeners.add(new ExecutionStateListener {
      override def stepStateChanged(event: StepExecutionStateEvent): Unit = ()
      // Only EXECUTED and FAILED release the latch; every other state change is ignored.
      override def taskStateChanged(e: TaskExecutionStateEvent): Unit = if (Set(TaskExecutionState.EXECUTED, TaskExecutionState.FAILED)(e.currentState)) ended.countDown()
    })
    val id = engine.register(task)
    engine.execute(id)
    // If no end state arrives within 30 seconds the wait simply ends. The state read afterwards
    // may not be an end state, and the caller's assertion then reports the logs.
    ended.await(30, TimeUnit.SECONDS)
    (engine.retrieve(id).getState, engine.retrieve(id).getSteps.asScala.map(s => s.getDescription -> s.getLog).toMap)
  }

  @Test def deploysADeployedOfEachPluginFamilyOnTheLocalHostAndTheWhitelistFailsAForbiddenCommand(): Unit = {
    // The command whitelist resolves the current user's roles, so "admin" has to be authenticated
    // before any task runs.
    SecurityContextHolder.getContext.setAuthentication(new UsernamePasswordAuthenticationToken("admin", null))
    val roles = context.getBean(classOf[SqlRoleService])
    // Assigns role "ops" to principal "admin", which is the role the whitelist rules below apply
    // to.
    roles.writeRoleAssignments(List(new Role(null, "ops", List("admin").asJava)).asJava)
    // Restricted commands are regular expressions, so "rm .*" matches any command line that starts
    // with "rm ".
    val ops = new Roles; ops.roleName = "ops"; ops.restrictedCommands = List("rm .*").asJava
    val config = new CommandWhitelistProperties; config.enabled = true; config.roles = List(ops).asJava
    CommandWhitelistValidatorHolder.initializeLocalInstance(config, roles)

    val local = localHost
    val py = ci[PythonHost]("it.PythonHost", "Infrastructure/py", "os" -> "UNIX", "protocol" -> "local")
    // Points the deployment manager's WAS home at the stub directory, so its scripts run on the
    // local host.
    val cell = ci[Container]("was.DeploymentManager", "Infrastructure/local/Cell01", "host" -> local, "wasHome" -> new File("stubs/middleware/was").getAbsolutePath,
      "port" -> Integer.valueOf(8879), "username" -> "admin", "password" -> "admin", "version" -> WasVersion.WAS_70)
    val env = ci[Environment]("udm.Environment", "Environments/env", "members" -> Set[Container](local, py, cell).asJava)
    repository.create(local, py, cell, env)

    // Deploys one deployed from each plugin family: cmd, the generic test plugin, Python and WAS.
    // Each one targets a different member of the environment.
    val (state, logs) = deploy(env, "shop",
      ci("cmd.DeployedCommand", "Infrastructure/local/say", "container" -> local, "commandLine" -> "echo hello from cmd"),
      ci("test-plugin.Greeting", "Infrastructure/local/hello", "container" -> local),
      ci("it.PythonDude", "Infrastructure/py/dev", "container" -> py),
      ci("it.WasResource", "Infrastructure/local/Cell01/pool", "container" -> cell, "createScript" -> "plugin-test/was-create.py"))
    assertEquals(TaskExecutionState.EXECUTED, state, logs.toString)
    // Pairs each step description with a line its log must contain.
    for ((step, line) <- Seq("Execute say" -> "hello from cmd", "Create hello on local" -> "Created hello on local",
      "Create dev on py" -> "Hello dev on py", "Create pool on Cell01" -> "Creating pool in cell Cell01"))
      assertTrue(logs(step).linesIterator.contains(line), logs.toString)

    // "rm -rf /tmp/nothing-here" matches "rm .*" for role ops, so the task ends FAILED. The
    // refusal is the whole log of the "Execute rm" step.
    val (failed, refused) = deploy(env, "tools", ci("cmd.DeployedCommand", "Infrastructure/local/rm", "container" -> local, "commandLine" -> "rm -rf /tmp/nothing-here"))
    assertEquals(TaskExecutionState.FAILED, failed)
    assertEquals("Command rm -rf /tmp/nothing-here is restricted for role ops by rule rm .*\n", refused("Execute rm"))
  }

  @Test def copiesAFileAndAFolderToTheHostAndDeletesThemOnUndeploy(): Unit = {
    val (src, target) = (Files.createTempDirectory("src"), Files.createTempDirectory("target"))
    Files.writeString(src.resolve("app.conf"), "port=8080")
    Files.createDirectories(src.resolve("site/css")); Files.writeString(src.resolve("site/css/a.css"), "body{}")
    val local = ci[Container]("overthere.LocalHost", "Infrastructure/files", "os" -> "UNIX")
    val env = ci[Environment]("udm.Environment", "Environments/files", "members" -> Set[Container](local).asJava)
    repository.create(local, env)
    val deployeds = Seq("File" -> "app.conf", "Folder" -> "site").map { case (kind, name) =>
      // Only the folder artifact sets `forceArchive`. Each artifact's file points at the matching
      // source path in `src`.
      val a = ci[DeployableArtifact](s"file.$kind", s"Applications/web/1.0/$name", (if (kind == "Folder") Seq("forceArchive" -> java.lang.Boolean.TRUE) else Nil): _*); a.setFile(LocalFile.from(src.resolve(name).toFile))
      // The file is copied straight into `target`, while the folder goes to `target/site`.
      // `targetPathShared` is true only for the folder.
      val d = ci[CopiedArtifact[DeployableArtifact]](s"file.Deployed$kind", s"Infrastructure/files/$name", "container" -> local, "deployable" -> a,
        "targetPath" -> (if (kind == "File") target else target.resolve(name)).toString, "targetPathShared" -> java.lang.Boolean.valueOf(kind == "Folder"))
      d.setFile(new DerivedArtifactFile(d)); d // the file the deployed generator gives it
    }
    val (state, logs) = deploy(env, "web", deployeds: _*)
    assertEquals(TaskExecutionState.EXECUTED, state, logs.toString)
    assertEquals("port=8080", Files.readString(target.resolve("app.conf")))
    assertEquals("body{}", Files.readString(target.resolve("site/css/a.css")))

    val app = repository.read[DeployedApplication]("Environments/files/web") // the repository gives read artifacts no file yet: their stored content
    val work = new WorkDir(LocalFile.from(Files.createTempDirectory("work").toFile))
    // Each deployable read back gets a source file backed by a new work directory, so undeployment
    // has content to work with.
    app.getDeployeds.forEach { d => val a = d.getDeployable.asInstanceOf[DeployableArtifact]; a.setFile(SourceArtifactFile.withNullableWorkDir(a.getName, a, work)) }
    val (undeployed, deleted) = run(service.prepareUndeployment(app))
    assertEquals(TaskExecutionState.EXECUTED, undeployed, deleted.toString)
    // The expected listing is the top-level entries of `target` followed by the entries of `site`.
    // A result of just "site" means app.conf was deleted and the folder was emptied but not
    // removed.
    assertEquals(List("site"), target.toFile.list.toList ++ target.resolve("site").toFile.list, deleted.toString) // a shared target path keeps the folder
  }
}
