/*
 * Drives JbossCliStep on the local host against the scripts under stubs/middleware/jboss. One test
 * runs plugin-test/jboss-cli.py twice, once with a war and once without. Both runs share the one
 * CliDaemon kept in the context's attributes, which is disconnected in finally. The other test
 * connects and disconnects a CliDaemon and checks that no CliDaemon-AutoFlushTimer thread stays
 * alive.
 */
package com.torrotro.deployit.plugin.jbossdm

import java.io.File
import java.nio.file.Files

import com.torrotro.deployit.plugin.{LogContext, PluginStepsTest}
import com.torrotro.deployit.plugin.PluginStepsTest.{ci, localHost}
import com.torrotro.deployit.plugin.api.flow.StepExitCode
import com.torrotro.deployit.plugin.api.rules.StepPostConstructContext
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.plugin.jbossdm.step.{CliDaemon, JbossCliStep}
import com.torrotro.deployit.test.ci.DummyFileArtifact
import com.torrotro.overthere.local.LocalFile
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class JbossCliStepTest {
  PluginStepsTest.boot()

  /** A jboss-cli rule step as the rules engine makes it: parameters set by field, then its post-construct. */
  private def cliStep(vars: (String, AnyRef)*) = {
    // home is the absolute path of stubs/middleware/jboss, whose bin directory holds the
    // jboss-cli.sh used below.
    val domain = ci[ConfigurationItem]("it.JbossDomain", "Infrastructure/local/domain", "host" -> localHost, "home" -> new File("stubs/middleware/jboss").getAbsolutePath)
    val step = new JbossCliStep
    // pythonContext carries vars, so the script sees a war only when the caller passes one.
    for ((name, value) <- Seq("script" -> "plugin-test/jboss-cli.py", "container" -> domain, "pythonContext" -> vars.toMap.asJava)) {
      val f = classOf[JbossCliStep].getDeclaredField(name); f.setAccessible(true); f.set(step, value)
    }
    // The context is a proxy whose every method returns null, so doPostConstruct gets nothing from
    // it.
    step.doPostConstruct(java.lang.reflect.Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[StepPostConstructContext]),
      (_, _, _) => null).asInstanceOf[StepPostConstructContext])
    step
  }

  @Test def cliScriptRunsCommandsThroughTheDaemonAndWithoutOnTheDomainsHostWithTheArtifactUploaded(): Unit = {
    val attributes = collection.mutable.Map[String, AnyRef]()
    // Attributes live in a map, so the daemon the first run stores is found again by the second
    // run and can be disconnected in finally.
    val ctx = new LogContext {
      override def getAttribute(name: String): AnyRef = attributes.get(name).orNull
      override def setAttribute(name: String, value: AnyRef): Unit = attributes(name) = value
    }
    val war = ci[DummyFileArtifact]("test-ci.DummyFileArtifact", "Applications/shop/1.0/war")
    // The war is written into a new temp directory, so its path can be told apart from the
    // uploaded copy's path.
    val local = LocalFile.valueOf(Files.writeString(Files.createTempDirectory("war").resolve("shop.war"), "war content").toFile)
    war.setFile(local)
    try {
      assertEquals(StepExitCode.SUCCESS, cliStep("war" -> war).execute(ctx), ctx.log)
      assertTrue(ctx.output.contains("[domain@localhost:9999 /]"), ctx.log)
      assertTrue(ctx.output.exists(_.contains("\"result\" => \"7.1.1.Final\"")), ctx.log)
      assertTrue(ctx.output.exists(_.contains("\"result\" => 8080")), ctx.log)
      val uploaded = ctx.output.find(_.startsWith("war content at ")).get.stripPrefix("war content at ")
      // The script prints the uploaded path after "war content at ". That path must differ from
      // the local file's path, while the artifact keeps its own file.
      assertNotEquals(local.getPath, uploaded)
      assertEquals(local, war.getFile)
      assertEquals(StepExitCode.FAIL, cliStep().execute(ctx)) // no war: the script fails on the same daemon
      assertTrue(ctx.errors.exists(_.startsWith("Script plugin-test/jboss-cli.py failed: ")), ctx.log)
      // Two runs leaving a single attribute shows that the second run reused the first run's
      // daemon.
      assertEquals(1, attributes.size)
    } finally attributes.values.foreach { case d: CliDaemon => d.disconnect() }
  }

  @Test def connectingLeavesNoAutoFlushTimerThreadBehind(): Unit = {
    // Port 9999 on localhost matches the domain@localhost:9999 prompt that the other test expects.
    val daemon = new CliDaemon(new File("stubs/middleware/jboss/bin/jboss-cli.sh").getAbsolutePath, null, null, "localhost", 9999, localHost)
    try daemon.connect(new LogContext) finally daemon.disconnect()
    val timers = Thread.getAllStackTraces.keySet.asScala.filter(_.getName == "CliDaemon-AutoFlushTimer")
    // Each timer thread gets up to 2000 ms to end, so a thread still stopping after disconnect
    // isn't counted as left behind.
    timers.foreach(_.join(2000))
    assertTrue(timers.forall(!_.isAlive))
  }
}
