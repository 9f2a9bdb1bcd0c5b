package com.torrotro.deployit.test.deployment

import java.nio.file.{Files, Path}

import com.torrotro.deployit.deployment.planner.DeltaSpecificationBuilder
import com.torrotro.deployit.itest.ItestWizard
import com.torrotro.deployit.plugin.api.reflect.{DescriptorRegistry, Type}
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.plugin.test.v3.DummyJeeServer
import com.torrotro.deployit.test.ci.{DummyFileArtifact, PlannedDeployedFile}
import com.torrotro.overthere.local.LocalFile
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import scala.jdk.CollectionConverters._

class DeployitTesterTest {
  @TempDir var dir: Path = _

  /** A plugin developer's test: generate a deployed of their type, plan it with the rules on the classpath,
   * run the steps (through the itest wizard). */
  @Test def plansAndRunsTheDeploymentOfAPluginsDeployed(): Unit = {
    val tester = new DeployitTester()
    try {
      def ci[T <: ConfigurationItem](t: String, id: String): T = DescriptorRegistry.getDescriptor(t).newInstance[T](id)
      val server = ci[DummyJeeServer]("test-v3.DummyJeeServer", "Infrastructure/jee")
      val artifact = ci[DummyFileArtifact]("test-ci.DummyFileArtifact", "Applications/shop/1.0/config")
      artifact.setFile(LocalFile.valueOf(Files.writeString(dir.resolve("app.properties"), "port={{port}}\n").toFile))
      val deployed = tester.generateDeployed(artifact, server, Type.valueOf("test-ci.PlannedDeployedFile"), Map("port" -> "8080").asJava)
      assertEquals("Infrastructure/jee/config", deployed.getId)
      val app = ItestWizard.newDeployedApplication("shop", "1.0", deployed)
      val steps = tester.resolvePlan(DeltaSpecificationBuilder.newSpecification().initial(app).create(deployed).build())

      // The deployed's @Create rule, inside the stop/start of a @Contributor found on the classpath (DeploymentPlannerTest's)
      assertEquals(List("stop", "copy config", "start"), steps.asScala.map(_.getDescription).toList)
      new ItestWizard(tester).assertInitial(app) // plans again and runs the steps to SUCCESS
      assertEquals("port=8080\n", Files.readString(PlannedDeployedFile.target.resolve("config")))
    } finally tester.shutdown()
  }
}
