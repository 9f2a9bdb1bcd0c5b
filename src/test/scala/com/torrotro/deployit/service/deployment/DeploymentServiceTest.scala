/*
 * Drives DeploymentService and DeployedService end to end, on a Derby SQL repository and the task
 * engine. TestPlanning supplies the planner and rules found by scanning, and each built task is
 * registered, executed and archived through run before the repository is checked. With a PER_CLASS
 * lifecycle, every test shares one lazily built Spring context and database. CIs stored by one
 * test stay visible to the next, which is why each test uses its own ids. Tests that need a user
 * put an authentication in SecurityContextHolder before calling the services.
 */
package com.torrotro.deployit.service.deployment

import java.nio.file.Files
import java.util.Collections.emptyMap
import javax.crypto.spec.SecretKeySpec

import com.torrotro.deployit.booter.local.LocalBooter
import com.torrotro.deployit.core.sql.MainDatabase
import com.torrotro.deployit.deployment.planner.{DeploymentPlanner, Planner}
import com.torrotro.deployit.deployment.rules.{PlanCreationContextFactory, RuleRegistry}
import com.torrotro.deployit.engine.api.dto.Deployment
import com.torrotro.deployit.engine.api.execution.TaskExecutionState
import com.torrotro.deployit.engine.spi.execution.{ExecutionStateListener, StepExecutionStateEvent, TaskExecutionStateEvent}
import com.torrotro.deployit.engine.tasker.repository.sql.SqlActiveTaskRepository
import com.torrotro.deployit.engine.spi.command.CreateCisCommand
import com.torrotro.deployit.engine.tasker.{IEngine, TaskExecutionEngine}
import com.torrotro.deployit.event.EventBusHolder
import com.torrotro.deployit.packager.DarPackager
import com.torrotro.deployit.packager.writers.ManifestXmlWriter
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm._
import com.torrotro.deployit.plugin.test.v3.DummyJeeServer
import com.torrotro.deployit.repository.sql.{CiHistoryRepository, SqlCiRepository, SqlRepositoryService}
import com.torrotro.deployit.repository.{RepositoryAdapterFactory, RepositoryService, RepositoryServiceHolder, WorkDir}
import com.torrotro.deployit.security.permission.PermissionHandler.Binding
import com.torrotro.deployit.security.sql.{CiResolver, SqlPermissionService, SqlRoleService}
import com.torrotro.deployit.server.api.importer.ImportSource
import com.torrotro.deployit.service.deployment.setter.{DefaultPropertySetter, FallbackPropertySetter}
import com.torrotro.deployit.service.importer.{ImporterService, ImporterServiceImpl}
import com.torrotro.deployit.service.replacement.Dictionaries
import com.torrotro.deployit.service.validation.Validator
import com.torrotro.deployit.ServerConfiguration
import com.torrotro.deployit.task.archive.sql.SqlTaskArchive
import com.torrotro.deployit.test.ci.{DummyFileArtifact, EmbeddingDeployable, EmbeddingDeployed, Part, PlannedDeployedFile}
import com.torrotro.deployit.util.PasswordEncrypter
import com.torrotro.overthere.local.LocalFile
import nl.javadude.scannit.scanner.{MethodAnnotationScanner, SubTypeScanner, TypeAnnotationScanner}
import nl.javadude.t2bus.Subscribe
import nl.javadude.scannit.{Configuration => ScanConfig, Scannit}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}
import org.springframework.context.annotation.Bean
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.context.SecurityContextHolder

import scala.jdk.CollectionConverters._

/** The planner and rules of the test plugin, as the server scans them (no @Configuration: the server's component scan would take it up). */
class TestPlanning {
  /**
   * One lazy scan over the deployment and test-ci packages, reading method and type annotations.
   * Both beans below are built from this same scan.
   */
  private lazy val scannit = new Scannit(ScanConfig.config().scan("com.torrotro.deployit.deployment").scan("com.torrotro.deployit.test.ci")
    .`with`(new MethodAnnotationScanner, new TypeAnnotationScanner))
  /**
   * The planner gets the orchestrators found in the scan.
   */
  @Bean def planner: Planner = DeploymentPlanner.withOrchestrators(scannit)
  /**
   * The registry gets the Java-defined rules found in the scan.
   */
  @Bean def ruleRegistry: RuleRegistry = RuleRegistry.fromJavaRules(scannit)
}

object DeploymentServiceTest {
  /**
   * Runs once, before any test builds the lazy context: types are booted, PasswordEncrypter is set
   * up, and a global Scannit scans the importer package for subtypes.
   */
  @BeforeAll def boot(): Unit = {
    LocalBooter.boot()
    PasswordEncrypter.init(new SecretKeySpec(new Array[Byte](16), "AES"))
    Scannit.boot(ScanConfig.config().scan("com.torrotro.deployit.service.importer").`with`(new SubTypeScanner))
  }
}

/**
 * One instance serves all tests, so the lazy context and its Derby database named "deployment" are
 * built once and shared.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DeploymentServiceTest {
  /**
   * The context is built lazily, on first use after the BeforeAll boot, and holds only the listed
   * beans on the Derby database.
   */
  private lazy val context = MainDatabase.context(MainDatabase.derby("deployment"), classOf[SqlCiRepository], classOf[CiHistoryRepository],
    classOf[SqlRepositoryService], classOf[RepositoryServiceHolder], classOf[SqlActiveTaskRepository], classOf[SqlTaskArchive],
    classOf[TaskExecutionEngine], classOf[TestPlanning], classOf[RepositoryAdapterFactory], classOf[PlanCreationContextFactory], classOf[DeploymentService],
    classOf[CiResolver], classOf[SqlPermissionService], classOf[SqlRoleService], classOf[Binding], classOf[Validator], classOf[ImporterServiceImpl],
    classOf[ServerConfiguration], classOf[DefaultPropertySetter], classOf[FallbackPropertySetter], classOf[DeployedPropertySetter], classOf[TypeCalculator],
    classOf[DeployedArtifactPlaceholdersResolver], classOf[DeployedProcessorsFactory], classOf[DeployedApplicationFactory], classOf[DeployedService])
  private lazy val repository = context.getBean(classOf[RepositoryService])
  private lazy val engine = context.getBean(classOf[IEngine])
  private lazy val service = context.getBean(classOf[DeploymentService])

  private def ci[T <: ConfigurationItem](t: String, id: String): T = Type.valueOf(t).getDescriptor.newInstance[T](id)

  /**
   * Builds a Deployment of "Environments/env/shop" at the given version, with one
   * PlannedDeployedFile per file name on the server. Each is bound to the version's deployable of
   * that name, and get throws if there is none.
   */
  private def deployment(version: DeploymentPackage, env: Environment, server: DummyJeeServer, files: String*) = {
    val app = ci[DeployedApplication]("udm.DeployedApplication", "Environments/env/shop")
    app.setVersion(version)
    app.setEnvironment(env)
    val d = new Deployment
    d.setDeployedApplication(app)
    d.setDeployeds(files.map { f =>
      val deployed = ci[PlannedDeployedFile]("test-ci.PlannedDeployedFile", s"Infrastructure/jee/$f")
      deployed.setContainer(server)
      deployed.setDeployable(version.getDeployables.asScala.find(_.getName == f).get.asInstanceOf[DummyFileArtifact])
      deployed: ConfigurationItem
    }.asJava)
    d
  }

  /** Runs the task; returns its steps once every listener of the task has seen it executed. */
  private def run(task: com.torrotro.deployit.engine.tasker.TaskSpecification): List[String] = {
    // Released by the listener below once the task reaches EXECUTED.
    val executed = new java.util.concurrent.CountDownLatch(1)
    // The listener is added before register, so the state change cannot happen before anyone is
    // listening.
    task.getListeners.add(new ExecutionStateListener {
      override def stepStateChanged(event: StepExecutionStateEvent): Unit = ()
      override def taskStateChanged(event: TaskExecutionStateEvent): Unit = if (event.currentState == TaskExecutionState.EXECUTED) executed.countDown()
    })
    val id = engine.register(task)
    engine.execute(id)
    // Waits at most 10 seconds. A task that never reaches EXECUTED fails the assertion here.
    assertTrue(executed.await(10, java.util.concurrent.TimeUnit.SECONDS))
    // The step descriptions are read before archive is called on the task.
    val steps = engine.retrieve(id).getSteps.asScala.map(_.getDescription).toList
    engine.archive(id)
    steps
  }

  /**
   * Each use creates a fresh temporary work directory.
   */
  private def workDir = new WorkDir(LocalFile.from(Files.createTempDirectory("work").toFile))

  @Test def deploysUpgradesAndUndeploysThroughTheEngineAndTheRepository(): Unit = {
    // Authenticated as admin with no credentials and no authorities.
    SecurityContextHolder.getContext.setAuthentication(new UsernamePasswordAuthenticationToken("admin", null))
    val server = ci[DummyJeeServer]("test-v3.DummyJeeServer", "Infrastructure/jee")
    val env = ci[Environment]("udm.Environment", "Environments/env")
    env.setMembers(java.util.Set.of(server))
    val application = ci[Application]("udm.Application", "Applications/shop")
    val v1 = ci[DeploymentPackage]("udm.DeploymentPackage", "Applications/shop/1.0")
    val v2 = ci[DeploymentPackage]("udm.DeploymentPackage", "Applications/shop/2.0")
    v1.setApplication(application)
    v2.setApplication(application)
    val dir = Files.createTempDirectory("pkg")
    def artifact(v: DeploymentPackage, name: String) = {
      val a = ci[DummyFileArtifact]("test-ci.DummyFileArtifact", s"${v.getId}/$name")
      a.setFile(LocalFile.valueOf(Files.writeString(dir.resolve(name), "port={{port}}\n").toFile))
      v.addDeployable(a)
      a
    }
    // Everything is stored in one call: server, environment, application, both versions and three
    // artifacts (a in 1.0; a and b in 2.0), each file holding a port placeholder.
    repository.create(server, env, application, v1, v2, artifact(v1, "a"), artifact(v2, "a"), artifact(v2, "b"))

    val initial = service.getTaskFullSpecification(service.prepareInitialSpecification(deployment(v1, env, server, "a"), emptyMap()), workDir)
    assertEquals("Initial deployment of shop", initial.getDescription)
    // The initial plan stops the server, copies the one file and starts it again.
    assertEquals(List("stop", "copy a", "start"), run(initial))
    assertEquals("Applications/shop/1.0", repository.read[DeployedApplication]("Environments/env/shop").getVersion.getId)
    assertTrue(repository.exists("Infrastructure/jee/a"))

    val existing = repository.read[DeployedApplication]("Environments/env/shop")
    // The existing deployed application is passed keyed by its id, so the upgrade is planned
    // against what is deployed.
    val upgrade = service.getTaskFullSpecification(service.prepareUpgradeSpecification(deployment(v2, env, server, "a", "b"),
      java.util.Map.of("Environments/env/shop", existing)), workDir)
    // Only b is new in 2.0, so only b is copied; a check-server step comes before the stop.
    assertEquals(List("check server", "stop", "copy b", "start"), run(upgrade))
    assertEquals("Applications/shop/2.0", repository.read[DeployedApplication]("Environments/env/shop").getVersion.getId)
    assertTrue(repository.exists("Infrastructure/jee/b"))

    val undeploy = service.getTaskFullSpecification(service.prepareUndeployment(repository.read[DeployedApplication]("Environments/env/shop")), workDir)
    val steps = run(undeploy)
    // Undeployment still brackets its work with stop and start. The two removes may come in either
    // order, so they are compared as a set.
    assertEquals(List("stop", "start"), List(steps.head, steps.last))
    assertEquals(Set("remove a", "remove b"), steps.slice(1, 3).toSet)
    // Both the deployed application and its deployed file are gone from the repository.
    assertFalse(repository.exists("Environments/env/shop"))
    assertFalse(repository.exists("Infrastructure/jee/a"))
  }

  /** Imports a DAR of one artifact; the SQL repository keeps no artifact content yet, so the artifact keeps a copy of its file. */
  private def importVersion(version: String, content: String): DeploymentPackage = {
    // A fresh directory on every call, so the kept subdirectory below can be created without
    // clashing with an earlier import.
    val dir = Files.createTempDirectory("dar")
    val pkg = ci[DeploymentPackage]("udm.DeploymentPackage", s"Applications/site/$version")
    pkg.setApplication(ci[Application]("udm.Application", "Applications/site"))
    val artifact = ci[DummyFileArtifact]("test-ci.DummyFileArtifact", s"${pkg.getId}/config")
    artifact.setFile(LocalFile.valueOf(Files.writeString(dir.resolve("app.properties"), content).toFile))
    pkg.addDeployable(artifact)
    // DarPackager writes the package into a DAR file inside dir.
    val dar = new DarPackager(new ManifestXmlWriter()).buildPackage(pkg, dir.toString).getFile
    var imported: DeploymentPackage = null
    val listener = new Object {
      // Catches the CIs the importer publishes. The artifact's file is copied to dir/kept and the
      // artifact repointed to it, the package is remembered, and this listener stores all the CIs
      // itself.
      @Subscribe def on(command: CreateCisCommand): Unit = {
        command.getCis.asScala.foreach {
          case a: DummyFileArtifact =>
            // createDirectory fails if kept already exists, so this holds only while each command
            // carries a single DummyFileArtifact.
            val kept = Files.createDirectory(dir.resolve("kept")).resolve(a.getFile.getName)
            Files.copy(a.getFile.getInputStream, kept)
            a.setFile(LocalFile.valueOf(kept.toFile))
          case v: DeploymentPackage => imported = v
          case _ =>
        }
        repository.create(command.getCis.asScala.toSeq: _*)
      }
    }
    // The listener is on the bus only during the import. The finally removes it even if the import
    // throws, so later tests see no leftover listener.
    EventBusHolder.register(listener)
    try context.getBean(classOf[ImporterService]).importPackage(new ImportSource { def getFile: java.io.File = dar; def cleanUp(): Unit = () })
    finally EventBusHolder.deregister(listener)
    // Stays null if the command held no DeploymentPackage.
    imported
  }

  /**
   * The generator function gets the Deployment already holding the application, so generators can
   * read it. Only its deployeds are kept.
   */
  private def deployment(app: DeployedApplication, deployeds: Deployment => GeneratedDeployeds) = {
    val d = new Deployment
    d.setDeployedApplication(app)
    d.setDeployeds(deployeds(d).getDeployeds.asScala.map(x => x: ConfigurationItem).asJava)
    d
  }

  @Test def generatesTheDeployedsOfAnImportedPackageWithTheDictionarysValues(): Unit = {
    // Unlike the first test, this authentication carries ROLE_ADMIN.
    SecurityContextHolder.getContext.setAuthentication(new UsernamePasswordAuthenticationToken("admin", null, java.util.List.of(new SimpleGrantedAuthority("ROLE_ADMIN"))))
    val generator = context.getBean(classOf[DeployedService])
    // Version 1.0's file has port and host placeholders, and the dictionary below gives only port.
    val v1 = importVersion("1.0", "port={{port}}\nhost={{host}}\n")
    val server = ci[DummyJeeServer]("test-v3.DummyJeeServer", "Infrastructure/web")
    val dictionary = ci[Dictionary]("udm.Dictionary", "Environments/values")
    dictionary.setEntries(new java.util.HashMap(java.util.Map.of("port", "8080")))
    val env = ci[Environment]("udm.Environment", "Environments/site-env")
    env.setMembers(java.util.Set.of(server))
    env.setDictionaries(java.util.List.of(dictionary))
    repository.create(server, dictionary, env)

    // The application gets the environment's dictionaries, filtered to those for v1 and
    // consolidated.
    val app = generator.generateDeployedApplication(Type.valueOf(classOf[DeployedApplication]), v1, env, Dictionaries.of(env).filterBy(v1).consolidate())
    generator.scanMissingPlaceholders(app, env)
    // host has no value in any dictionary, so a validation message naming the environment and
    // [host] is attached to the application.
    assertEquals("No dictionary of Environments/site-env has a value for the placeholders [host]", app.get$validationMessages.asScala.head.getMessage)
    // Deployeds are generated for every deployable of v1 onto the environment.
    val initial = deployment(app, generator.generateSelectedDeployeds(_, v1.getDeployables.asScala.toList.map(d => d: ConfigurationItem).asJava, v1, env))
    assertEquals(List("stop", "copy config", "start"), run(service.getTaskFullSpecification(service.prepareInitialSpecification(initial, emptyMap()), workDir)))
    // PlannedDeployedFile.target is the directory the copy step writes the deployed file to.
    val deployedFile = PlannedDeployedFile.target.resolve("config")
    // The missing host placeholder ends up empty in the written file.
    assertEquals("port=8080\nhost=\n", Files.readString(deployedFile))
    // The stored deployed keeps the resolved placeholders, including host as "".
    assertEquals(java.util.Map.of("port", "8080", "host", ""), repository.read[PlannedDeployedFile]("Infrastructure/web/config").getPlaceholders)

    // Version 2.0 keeps port but replaces host with a literal line.
    val v2 = importVersion("2.0", "port={{port}}\nversion=2\n")
    val existing = repository.read[DeployedApplication]("Environments/site-env/site")
    // The upgraded deployeds come from the existing application and v2 alone, so the function
    // ignores the Deployment it is handed.
    val update = deployment(generator.generateUpdateDeployedApplication(existing, v2, Dictionaries.of(env).filterBy(v2).consolidate()), _ => generator.generateUpgradedDeployeds(existing, v2))
    // config exists in both versions, so it is updated rather than copied again.
    assertEquals(List("check server", "stop", "update config", "start"),
      run(service.getTaskFullSpecification(service.prepareUpgradeSpecification(update, java.util.Map.of(existing.getId, existing)), workDir)))
    // port is still filled from the dictionary after the upgrade.
    assertEquals("port=8080\nversion=2\n", Files.readString(deployedFile))

    val undeploy = service.prepareUndeployment(repository.read[DeployedApplication]("Environments/site-env/site"))
    assertEquals(List("stop", "remove config", "start"), run(service.getTaskFullSpecification(undeploy, workDir)))
    // Undeploying removes the deployed file from the repository.
    assertFalse(repository.exists("Infrastructure/web/config"))
  }

  @Test def generatesADeployedOnlyWhereTheDeployablesTagsAllow(): Unit = {
    val generator = context.getBean(classOf[DeployedService])
    val server = ci[DummyJeeServer]("test-v3.DummyJeeServer", "Infrastructure/tagged")
    val env = ci[Environment]("udm.Environment", "Environments/tags")
    env.setMembers(java.util.Set.of(server))
    val v = ci[DeploymentPackage]("udm.DeploymentPackage", "Applications/tags/1.0")
    v.setApplication(ci[Application]("udm.Application", "Applications/tags"))
    val db = ci[DummyFileArtifact]("test-ci.DummyFileArtifact", "Applications/tags/1.0/db")
    // The artifact is tagged db, while the server has no tags yet.
    db.setProperty("tags", java.util.Set.of("db"))
    v.addDeployable(db)
    val d = new Deployment
    d.setDeployedApplication(generator.generateDeployedApplication(Type.valueOf(classOf[DeployedApplication]), v, env, Dictionaries.of(env).filterBy(v).consolidate()))
    // A def, so the generation runs again after the server's tags change below.
    def generated = generator.generateSelectedDeployeds(d, java.util.List.of(db), v, env).getDeployeds.asScala.map(_.getId)
    // A tagged deployable finds no untagged container, so nothing is generated.
    assertEquals(Nil, generated)
    // Naming the server and the deployed type outright bypasses the tag match and still gives the
    // deployed.
    assertEquals(List("Infrastructure/tagged/db"), generator.createSelectedDeployed(d, db, server, Type.valueOf("test-ci.PlannedDeployedFile"), v, env).getDeployeds.asScala.map(_.getId))
    // Tags web and db include the artifact's db, so plain generation now targets the server.
    server.setProperty("tags", java.util.Set.of("web", "db"))
    assertEquals(List("Infrastructure/tagged/db"), generated)
  }

  @Test def generatesTheEmbeddedDeployedsOfEmbeddedDeployables(): Unit = {
    val generator = context.getBean(classOf[DeployedService])
    val server = ci[DummyJeeServer]("test-v3.DummyJeeServer", "Infrastructure/embedding")
    val env = ci[Environment]("udm.Environment", "Environments/embedding")
    env.setMembers(java.util.Set.of(server))
    val v = ci[DeploymentPackage]("udm.DeploymentPackage", "Applications/embedding/1.0")
    v.setApplication(ci[Application]("udm.Application", "Applications/embedding"))
    val app = ci[EmbeddingDeployable]("test-ci.EmbeddingDeployable", "Applications/embedding/1.0/app")
    // The part's name is the placeholder {{part}}, which the dictionary below resolves to web.
    app.parts.add(ci[Part]("test-ci.Part", "Applications/embedding/1.0/app/{{part}}"))
    v.addDeployable(app)
    val dictionary = ci[Dictionary]("udm.Dictionary", "Environments/parts")
    dictionary.setEntries(java.util.Map.of("part", "web"))
    env.setDictionaries(java.util.List.of(dictionary))
    val d = new Deployment
    d.setDeployedApplication(generator.generateDeployedApplication(Type.valueOf(classOf[DeployedApplication]), v, env, Dictionaries.of(env).filterBy(v).consolidate()))
    val deployed = generator.generateSelectedDeployeds(d, java.util.List.of(app), v, env).getDeployeds.get(0).asInstanceOf[EmbeddingDeployed]
    val part = deployed.parts.asScala.head
    // Trace: the part's id is the parent deployed's id plus the resolved name,
    // "Infrastructure/embedding/app/web", and its container is the embedding deployed itself.
    assertEquals(("Infrastructure/embedding/app/web", deployed), (part.getId, part.getContainer))
    // The embedded deployed points at the very Part instance of the deployable, not a copy.
    assertSame(app.parts.asScala.head, part.getDeployable)
  }
}
