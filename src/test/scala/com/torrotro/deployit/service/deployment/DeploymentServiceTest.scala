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
import com.torrotro.deployit.engine.tasker.{IEngine, TaskExecutionEngine}
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm._
import com.torrotro.deployit.plugin.test.v3.DummyJeeServer
import com.torrotro.deployit.repository.sql.{CiHistoryRepository, SqlCiRepository, SqlRepositoryService}
import com.torrotro.deployit.repository.{RepositoryAdapterFactory, RepositoryService, RepositoryServiceHolder, WorkDir}
import com.torrotro.deployit.task.archive.sql.SqlTaskArchive
import com.torrotro.deployit.test.ci.{DummyFileArtifact, PlannedDeployedFile}
import com.torrotro.deployit.util.PasswordEncrypter
import com.torrotro.overthere.local.LocalFile
import nl.javadude.scannit.scanner.{MethodAnnotationScanner, TypeAnnotationScanner}
import nl.javadude.scannit.{Configuration => ScanConfig, Scannit}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test}
import org.springframework.context.annotation.{Bean, Configuration}
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.context.SecurityContextHolder

import scala.jdk.CollectionConverters._

/** The planner and rules of the test plugin, as the server scans them. */
@Configuration
class TestPlanning {
  private lazy val scannit = new Scannit(ScanConfig.config().scan("com.torrotro.deployit.deployment").scan("com.torrotro.deployit.test.ci")
    .`with`(new MethodAnnotationScanner, new TypeAnnotationScanner))
  @Bean def planner: Planner = DeploymentPlanner.withOrchestrators(scannit)
  @Bean def ruleRegistry: RuleRegistry = RuleRegistry.fromJavaRules(scannit)
}

object DeploymentServiceTest {
  @BeforeAll def boot(): Unit = {
    LocalBooter.boot()
    PasswordEncrypter.init(new SecretKeySpec(new Array[Byte](16), "AES"))
  }
}

class DeploymentServiceTest {
  private lazy val context = MainDatabase.context(MainDatabase.derby("deployment"), classOf[SqlCiRepository], classOf[CiHistoryRepository],
    classOf[SqlRepositoryService], classOf[RepositoryServiceHolder], classOf[SqlActiveTaskRepository], classOf[SqlTaskArchive],
    classOf[TaskExecutionEngine], classOf[TestPlanning], classOf[RepositoryAdapterFactory], classOf[PlanCreationContextFactory], classOf[DeploymentService])
  private lazy val repository = context.getBean(classOf[RepositoryService])
  private lazy val engine = context.getBean(classOf[IEngine])
  private lazy val service = context.getBean(classOf[DeploymentService])

  private def ci[T <: ConfigurationItem](t: String, id: String): T = Type.valueOf(t).getDescriptor.newInstance[T](id)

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
    val executed = new java.util.concurrent.CountDownLatch(1)
    task.getListeners.add(new ExecutionStateListener {
      override def stepStateChanged(event: StepExecutionStateEvent): Unit = ()
      override def taskStateChanged(event: TaskExecutionStateEvent): Unit = if (event.currentState == TaskExecutionState.EXECUTED) executed.countDown()
    })
    val id = engine.register(task)
    engine.execute(id)
    assertTrue(executed.await(10, java.util.concurrent.TimeUnit.SECONDS))
    val steps = engine.retrieve(id).getSteps.asScala.map(_.getDescription).toList
    engine.archive(id)
    steps
  }

  private def workDir = new WorkDir(LocalFile.from(Files.createTempDirectory("work").toFile))

  @Test def deploysUpgradesAndUndeploysThroughTheEngineAndTheRepository(): Unit = {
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
    repository.create(server, env, application, v1, v2, artifact(v1, "a"), artifact(v2, "a"), artifact(v2, "b"))

    val initial = service.getTaskFullSpecification(service.prepareInitialSpecification(deployment(v1, env, server, "a"), emptyMap()), workDir)
    assertEquals("Initial deployment of shop", initial.getDescription)
    assertEquals(List("stop", "copy a", "start"), run(initial))
    assertEquals("Applications/shop/1.0", repository.read[DeployedApplication]("Environments/env/shop").getVersion.getId)
    assertTrue(repository.exists("Infrastructure/jee/a"))

    val existing = repository.read[DeployedApplication]("Environments/env/shop")
    val upgrade = service.getTaskFullSpecification(service.prepareUpgradeSpecification(deployment(v2, env, server, "a", "b"),
      java.util.Map.of("Environments/env/shop", existing)), workDir)
    assertEquals(List("check server", "stop", "copy b", "start"), run(upgrade))
    assertEquals("Applications/shop/2.0", repository.read[DeployedApplication]("Environments/env/shop").getVersion.getId)
    assertTrue(repository.exists("Infrastructure/jee/b"))

    val undeploy = service.getTaskFullSpecification(service.prepareUndeployment(repository.read[DeployedApplication]("Environments/env/shop")), workDir)
    val steps = run(undeploy)
    assertEquals(List("stop", "start"), List(steps.head, steps.last))
    assertEquals(Set("remove a", "remove b"), steps.slice(1, 3).toSet)
    assertFalse(repository.exists("Environments/env/shop"))
    assertFalse(repository.exists("Infrastructure/jee/a"))
  }
}
