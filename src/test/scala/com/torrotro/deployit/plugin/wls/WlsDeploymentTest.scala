/*
 * Exercises WebLogic deployment planning against the WLST scripts in stubs/middleware/wls on the
 * local host. Each test instance has one PlanRecorder whose ctx collects planned steps, a
 * temporary directory for generated WARs, and one base_domain item. app builds a deployed WlsApp
 * on a named server of that domain, and deploy plans its creation on several servers. The tests
 * cover single and multi-target deployment, version identifiers, JMS error queues, shared-library
 * redeployment and no-stage upload.
 */
package com.torrotro.deployit.plugin.wls

import java.io.File
import java.nio.file.Files
import java.util.jar.{Attributes, JarOutputStream, Manifest}

import com.torrotro.deployit.plugin.{LogContext, PlanRecorder, PluginStepsTest}
import com.torrotro.deployit.plugin.PlanRecorder.{create, delta}
import com.torrotro.deployit.plugin.PluginStepsTest.{ci, localHost}
import com.torrotro.deployit.plugin.api.deployment.specification.{Delta, DeltaSpecification, Deltas, Operation}
import com.torrotro.deployit.plugin.api.services.Repository
import com.torrotro.deployit.plugin.api.flow.{Step, StepExitCode}
import com.torrotro.deployit.plugin.api.udm.{Application, DeployableArtifact, DeployedApplication, Version}
import com.torrotro.deployit.plugin.test.it.{WlsApp, WlsLib, WlsQueue}
import com.torrotro.deployit.plugin.wls.container.{Domain, Server, StageMode}
import com.torrotro.deployit.plugin.wls.contributor.{MultiTargetArtifactDeploymentContributor, RefreshSharedLibRuntimeDependencies}
import com.torrotro.deployit.plugin.wls.preplanprocessor.WlsArtifactProcessor
import com.torrotro.overthere.local.LocalFile
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class WlsDeploymentTest {
  PluginStepsTest.boot()
  /**
   * JUnit creates a new instance for each test by default, so the recorder, the directory and the
   * domain start fresh every time.
   */
  private val recorder = new PlanRecorder
  import recorder.ctx
  /**
   * A def, so every use reads recorder.steps again and includes steps planned since the last read.
   */
  private def steps = recorder.steps
  private val dir = Files.createTempDirectory("wls")
  /** A WAR whose manifest has the attributes. */
  private def war(name: String, attributes: (String, String)*) = {
    val manifest = new Manifest
    manifest.getMainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0")
    attributes.foreach { case (k, v) => manifest.getMainAttributes.putValue(k, v) }
    // Closing right away leaves a jar that holds only the manifest; the WAR has no other entries.
    new JarOutputStream(Files.newOutputStream(dir.resolve(name)), manifest).close()
    LocalFile.from(dir.resolve(name).toFile)
  }
  private val domain = ci[Domain]("wls.Domain", "Infrastructure/local/base_domain", "host" -> localHost,
    "wlHome" -> new File("stubs/middleware/wls").getAbsolutePath, "username" -> "weblogic", "password" -> "welcome1")

  /**
   * The same file is set on both the deployable and the deployed. A new Server item with the id
   * <domain>/<server> is built on each call, sharing the test's domain.
   */
  private def app(server: String, file: LocalFile) = {
    val deployable = ci[DeployableArtifact]("test-v3.DummyWar", s"Applications/shop/1.0/${file.getName}")
    deployable.setFile(file)
    val app = ci[WlsApp]("it.WlsApp", s"${domain.getId}/$server/${file.getName}", "deployable" -> deployable, "createScript" -> "plugin-test/wls-deploy.py",
      "container" -> ci[Server]("wls.Server", s"${domain.getId}/$server", "domain" -> domain, "host" -> localHost))
    app.setFile(file)
    app
  }

  /** Plans the creation of the application on each server of the domain. */
  private def deploy(servers: String*): Vector[Step] = {
    // One WAR file is written and shared by every server's app, so all of them deploy the same
    // shop.war.
    val file = war("shop.war")
    for (name <- servers) {
      val app = this.app(name, file)
      app.deployArtifact(ctx, create(app))
    }
    steps
  }

  private def run(step: Step) = {
    val log = new LogContext
    assertEquals(StepExitCode.SUCCESS, step.execute(log), log.log)
    log.output
  }

  @Test def anApplicationIsDeployedToItsServerByItsWlstScript(): Unit = {
    // The pattern binding throws a MatchError unless exactly one step was planned.
    val Vector(step) = deploy("ms1")
    assertEquals("Deploy shop.war on ms1", step.getDescription)
    assertTrue(run(step).contains("Deploying application shop.war from shop.war to ms1"))
  }

  @Test def aMultiTargetDomainDeploysToAllItsServersInOneStep(): Unit = {
    // The domain is switched to MULTI_TARGET before planning, which is expected to stop
    // deployArtifact from adding per-server steps.
    domain.setProperty("deploymentMode", DeploymentMode.MULTI_TARGET)
    assertEquals(Vector(), deploy("ms1", "ms2"))
    // Called with null as its first argument, the contributor is expected to merge the two pending
    // server deployments into one step named after the domain.
    MultiTargetArtifactDeploymentContributor.contributeMultiTargetDeploymentSteps(null, ctx)
    val Vector(step) = steps
    assertEquals("Deploy shop.war on base_domain: ms1,ms2", step.getDescription)
    assertTrue(run(step).contains("Deploying application shop.war from shop.war to ms1,ms2"))
  }

  @Test def versionedArtifactsAreVersionedByTheirManifestOrElseByTheApplicationVersion(): Unit = {
    // lib's manifest carries an extension name and both version attributes; shop's manifest has
    // none, so it must take its identifier from the deployment package.
    val lib = app("ms1", war("lib.war", "Extension-Name" -> "lib", "Specification-Version" -> "2.0", "Implementation-Version" -> "2.0.1"))
    val shop = app("ms1", war("shop.war"))
    Seq(lib, shop).foreach(_.setVersioned(true))
    val version = ci[Version]("udm.DeploymentPackage", "Applications/shop/1.0", "application" -> ci[Application]("udm.Application", "Applications/shop"))
    val spec = new DeltaSpecification {
      def getOperation = Operation.CREATE
      def getDeployedApplication = ci[DeployedApplication]("udm.DeployedApplication", "Environments/env/shop", "version" -> version)
      def getPreviousDeployedApplication = null
      def getDeltas = java.util.List.of[Delta](Seq(lib, shop).map(create): _*)
      def isRollback = false
    }
    WlsArtifactProcessor.setVersionIdentifiers(spec)
    assertEquals(Seq("2.0@2.0.1", "shop-1.0"), Seq(lib, shop).map(_.getVersionIdentifier))
  }

  @Test def aJmsQueueIsCreatedWithItsErrorQueueOfTheSameModuleAndTargets(): Unit = {
    val ms1 = ci[Server]("wls.Server", s"${domain.getId}/ms1", "domain" -> domain, "host" -> localHost)
    def queue(name: String, module: String, error: WlsQueue = null) = ci[WlsQueue]("it.WlsQueue", s"${ms1.getId}/$name", "container" -> ms1,
      "jmsModuleName" -> module, "errorDestination" -> error, "createScript" -> "plugin-test/wls-queue.py", "setErrorDestinationScript" -> "plugin-test/wls-error-queue.py")
    // orders gets dlq from the same module 'shop' as its error destination, which the error-queue
    // script reports.
    val orders = queue("orders", "shop", queue("dlq", "shop"))
    val delta = create(orders)
    orders.create(ctx, delta)
    // create is planned before setErrorQueue, and the assertion below expects the steps in that
    // order.
    orders.setErrorQueue(ctx, delta)
    assertEquals(Vector("Create orders on ms1", "Set error queue for orders on ms1"), steps.map(_.getDescription))
    assertTrue(run(steps(0)).contains("Creating queue orders in module shop"))
    assertTrue(run(steps(1)).contains("Error destination of orders is dlq"))
    // This error queue is in module 'billing', so setErrorQueue must throw before adding a step;
    // the whole message is compared.
    val other = queue("orders", "shop", queue("dlq", "billing"))
    assertEquals("Jms destination orders and it's error destination dlq should belong to the same jms module",
      assertThrows(classOf[RuntimeException], () => other.setErrorQueue(ctx, delta)).getMessage)
  }

  @Test def modifyingASharedLibraryRedeploysTheApplicationsOfItsContainerThatUseItOutsideTheDeployment(): Unit = {
    // runtimeDependenciesTypes limits the applications found as dependents to the it.WlsApp type.
    val lib = ci[WlsLib]("it.WlsLib", s"${domain.getId}/ms1/commons", "runtimeDependenciesTypes" -> java.util.List.of("it.WlsApp"))
    val Seq(shop, other) = Seq("shop.war", "other.war").map { n => val a = app("ms1", war(n)); a.setProperty("sharedLibraries", java.util.List.of(lib)); a }
    // Only shop gets a destroyScript, which is what lets an undeploy step be planned for it.
    shop.setProperty("destroyScript", "plugin-test/wls-deploy.py")
    lib.setProperty("container", shop.getContainer)
    // search returns both applications; every other call looks one up by the id in its first
    // argument and returns null when nothing matches.
    val repository = java.lang.reflect.Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[Repository]), (_, m, args) =>
      if (m.getName == "search") java.util.List.of(shop, other) else Seq(shop, other).find(_.getId == args(0)).orNull).asInstanceOf[Repository]
    val recorder = new PlanRecorder(repository)
    // other is created in this same deployment, so only shop, which uses the library outside the
    // deployment, is expected to be undeployed and redeployed.
    RefreshSharedLibRuntimeDependencies.handleRuntimeDepenencies(new Deltas(java.util.List.of(delta(Operation.MODIFY, lib, lib), create(other))), recorder.ctx)
    assertEquals(Vector("Undeploy shop.war on ms1", "Deploy shop.war on ms1"), recorder.steps.map(_.getDescription))
  }

  @Test def modifyingASharedLibraryDoesNotRedeployAnApplicationThatTheDeploymentUndeploys(): Unit = {
    val lib = ci[WlsLib]("it.WlsLib", s"${domain.getId}/ms1/commons", "runtimeDependenciesTypes" -> java.util.List.of("it.WlsApp"))
    val shop = app("ms1", war("shop.war"))
    shop.setProperty("sharedLibraries", java.util.List.of(lib))
    lib.setProperty("container", shop.getContainer)
    // Every non-search call returns shop whatever its arguments.
    val repository = java.lang.reflect.Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[Repository]), (_, m, _) =>
      if (m.getName == "search") java.util.List.of(shop) else shop).asInstanceOf[Repository]
    val recorder = new PlanRecorder(repository)
    // shop is being destroyed in the same deployment, so the library change is expected to add no
    // redeploy steps for it.
    RefreshSharedLibRuntimeDependencies.handleRuntimeDepenencies(new Deltas(java.util.List.of(delta(Operation.MODIFY, lib, lib), delta(Operation.DESTROY, shop, null))), recorder.ctx)
    assertEquals(Vector(), recorder.steps.map(_.getDescription))
  }

  @Test def aNoStageDeploymentUploadsTheArtifactOnceToEachHostBeforeDeployingIt(): Unit = {
    val app = this.app("ms1", war("shop.war"))
    // With NoStage and a staging directory set, the plan must upload the WAR to <dir>/stage on the
    // host before the deploy step.
    app.setProperty("stageMode", StageMode.NoStage)
    app.setProperty("stagingDirectory", s"$dir/stage")
    app.deployArtifact(ctx, create(app))
    assertEquals(Vector(s"Upload shop.war to $dir/stage/shop.war on local", "Deploy shop.war on ms1"), steps.map(_.getDescription))
    // Running the upload on the local host creates the staged file; the deploy step is not run.
    run(steps(0))
    assertTrue(Files.exists(dir.resolve("stage/shop.war")))
  }
}
