/*
 * Runs single plugin steps directly against a LogContext, with no task engine, on the local host
 * and the stub middleware. LogContext records what a step writes to its output and error streams.
 * The companion boots the descriptor registry and builds CIs by type name, and the tests read both
 * a step's exit code and its collected lines. The tests cover generic script templates, JBoss CLI
 * and twiddle inspection, a Jython Helm step, the cmd undo step, the planning of a generic
 * deployed, PowerShell, and Python both standalone and through a daemon.
 */
package com.torrotro.deployit.plugin

import java.io.File
import java.util.Collections

import com.torrotro.deployit.booter.local.LocalBooter
import com.torrotro.deployit.plugin.api.flow.{ExecutionContext, ITask, StepExitCode}
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.plugin.cmd.deployed.DeployedCommand
import com.torrotro.deployit.plugin.cmd.step.NoCommandStep
import com.torrotro.deployit.plugin.generic.deployed.ExecutedScript
import com.torrotro.deployit.plugin.generic.step.ScriptExecutionStep
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext
import com.torrotro.deployit.plugin.api.deployment.specification.{Delta, Operation}
import com.torrotro.deployit.plugin.api.flow.Step
import com.torrotro.deployit.plugin.api.udm.Deployed
import com.torrotro.deployit.plugin.helm.step.HelmStep
import com.torrotro.deployit.plugin.powershell.SecurePowerShellDeploymentStep
import com.torrotro.deployit.plugin.python.PythonDeploymentStep
import com.torrotro.deployit.plugin.test.it.{PowerShellHost, PythonHost}
import com.torrotro.deployit.plugin.jbossas.container.BaseServer
import com.torrotro.deployit.plugin.jbossas.step.{CliReadAttributeInspectionStep, CliSocketBindingsInspectionStep, SimplePropertyConverter, TwiddleContainerInspectionStep, TwiddleQueryConnectorContainerInspectionStep}
import com.torrotro.deployit.plugin.overthere.Host
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test}

import scala.jdk.CollectionConverters._

/** A step context that keeps the step log, as the task engine does. */
class LogContext(user: String = "admin") extends ExecutionContext {
  /**
   * Lines are kept in arrival order.
   */
  var output = Vector[String]()
  var errors = Vector[String]()
  /**
   * Output lines come first and error lines after them, so the order in which the two streams were
   * interleaved is lost.
   */
  def log: String = (output ++ errors).mkString("\n")
  override def logOutput(line: String): Unit = output :+= line
  override def logError(line: String): Unit = errors :+= line
  /**
   * The throwable is dropped and only its message line is kept.
   */
  override def logError(line: String, t: Throwable): Unit = errors :+= line
  /**
   * Attributes are not stored, so `getAttribute` always returns null.
   */
  override def getAttribute(name: String): AnyRef = null
  override def setAttribute(name: String, value: AnyRef): Unit = ()
  /**
   * A step that reaches the repository or the inspection context fails with
   * UnsupportedOperationException.
   */
  override def getRepository = throw new UnsupportedOperationException
  override def getInspectionContext = throw new UnsupportedOperationException
  /**
   * Each call builds a new task with id "task-1", the user given to the context and no metadata.
   */
  override def getTask: ITask = new ITask {
    def getId = "task-1"
    def getUsername: String = user
    def getMetadata = Collections.emptyMap[String, String]()
  }
}

object PluginStepsTest {
  @BeforeAll def boot(): Unit = LocalBooter.boot()

  /**
   * Instantiates the type's descriptor under the given id and sets properties in order. Nothing is
   * stored in a repository.
   */
  def ci[T <: ConfigurationItem](tpe: String, id: String, props: (String, AnyRef)*): T = {
    val item = DescriptorRegistry.getDescriptor(tpe).newInstance[T](id)
    props.foreach { case (k, v) => item.setProperty(k, v) }
    item
  }

  /**
   * Each call returns a new UNIX local host with the same id.
   */
  def localHost: Host = ci[Host]("overthere.LocalHost", "Infrastructure/local", "os" -> "UNIX")
}

class PluginStepsTest {
  import PluginStepsTest._

  /**
   * The step has order 60 and carries its variables as a map. `rc` is passed to the template, so
   * the exit code of the script it renders follows from it.
   */
  private def greet(rc: Int) = {
    val computer = ci[ConfigurationItem]("it.Computer", "Infrastructure/local/pc")
    val deployed = ci[ConfigurationItem]("it.Developer", "Infrastructure/local/pc/dev", "container" -> computer)
    new ScriptExecutionStep(60, "plugin-test/greet", localHost,
      Map[String, AnyRef]("deployed" -> deployed, "user" -> "it's me", "rc" -> Integer.valueOf(rc)).asJava, "Greet")
  }

  @Test def genericScriptTemplateRunsOnTheLocalHostIntoTheStepLog(): Unit = {
    val ctx = new LogContext
    assertEquals(StepExitCode.SUCCESS, greet(0).execute(ctx))
    assertTrue(ctx.output.contains("Deploying dev to pc as it's me"), ctx.log)
    // The preview renders the template, including the apostrophe in "it's me" inside double
    // quotes.
    assertTrue(greet(0).getPreview.getContents.contains("echo \"Deploying dev to pc as it's me\""))
    // For a UNIX host the template base name "plugin-test/greet" resolves to its ".sh.ftl" file.
    assertEquals("plugin-test/greet.sh.ftl", greet(0).getPreview.getSourcePath)
  }

  @Test def aScriptThatExitsNonZeroFailsTheStep(): Unit = {
    val ctx = new LogContext
    // A return code of 3 fails the step, and the failure is logged as an error line that includes
    // the code.
    assertEquals(StepExitCode.FAIL, greet(3).execute(ctx))
    assertTrue(ctx.errors.contains("Execution failed with return code 3"), ctx.log)
  }

  @Test def jbossCliStepsReadTheServerThroughItsCliStandIn(): Unit = {
    val server = ci[BaseServer]("jbossas.ServerV7", "Infrastructure/local/jboss", "host" -> localHost,
      "home" -> new File("stubs/middleware/jboss").getAbsolutePath)
    val ctx = new LogContext
    // Reads product-version at path "/" into property "version" through DECODE_VERSION. The CLI
    // answers "7.1.1.Final", and the property becomes "7.1.1".
    val version = new CliReadAttributeInspectionStep(server, "/", "product-version", new SimplePropertyConverter[String]("version", BaseServer.DECODE_VERSION))
    assertEquals(StepExitCode.SUCCESS, version.execute(ctx))
    assertEquals("7.1.1", server.getProperty[String]("version"))
    assertTrue(ctx.output.exists(_.contains("\"result\" => \"7.1.1.Final\"")), ctx.log)
    assertEquals(StepExitCode.SUCCESS, new CliSocketBindingsInspectionStep(server).execute(ctx))
    // The socket bindings step fills the HTTP, HTTPS and AJP port properties of the server.
    assertEquals((8080, 8443, 8009), (server.getProperty[Integer]("httpPort").intValue, server.getProperty[Integer]("httpsPort").intValue, server.getProperty[Integer]("ajpPort").intValue))
  }

  /** Sets a rule step's parameters as the rules engine does: by field. */
  private def withParameters[T](step: T, values: (String, AnyRef)*): T = {
    // For each name, the search climbs the class chain until it finds a class that declares the
    // field. A name no class declares ends in a NullPointerException once the search goes past
    // Object.
    values.foreach { case (name, value) =>
      var c: Class[_] = step.getClass
      while (c.getDeclaredFields.forall(_.getName != name)) c = c.getSuperclass
      val f = c.getDeclaredField(name); f.setAccessible(true); f.set(step, value)
    }
    step
  }

  /**
   * Sets the script path and the Jython context on the step's fields, with the helm executable
   * taken from the stubs.
   */
  private def helm(chart: String) = withParameters(new HelmStep, "script" -> "plugin-test/helm-upgrade.py",
    "jythonContext" -> Map[String, AnyRef]("host" -> localHost, "helm" -> new File("stubs/middleware/helm/helm").getAbsolutePath,
      "release" -> "web", "chart" -> chart).asJava)

  @Test def jythonHelmStepRunsHelmThroughItsStandInOnTheLocalHost(): Unit = {
    val ctx = new LogContext
    assertEquals(StepExitCode.SUCCESS, helm("charts/web").execute(ctx))
    // The stub prints either "installed" or "upgraded" for the release, and either one passes.
    assertTrue(ctx.output.exists(_.matches("Release \"web\" has been (installed|upgraded). Happy Helming!")), ctx.log)
    assertEquals("helm upgrade of web done", ctx.output.last)
    val failing = new LogContext
    // An empty chart makes the stub exit with 1, which fails the step.
    assertEquals(StepExitCode.FAIL, helm("").execute(failing))
    assertTrue(failing.errors.exists(_.contains("helm exited with 1")), failing.log)
  }

  @Test def undoingACommandOnlyLogsTheBundleMessage(): Unit = {
    val command = ci[DeployedCommand]("cmd.DeployedCommand", "Infrastructure/local/cmd", "container" -> localHost, "commandLine" -> "rm -rf /")
    val ctx = new LogContext
    // Even for the command line "rm -rf /", the undo step only logs its message and succeeds.
    assertEquals(StepExitCode.SUCCESS, new NoCommandStep(40, command).execute(ctx))
    assertEquals(Vector("No command to undo; nothing to do."), ctx.output)
  }

  /** Plans a delta of a deployed through its own planning method, collecting the steps it adds. */
  private def plan(operation: Operation, previous: Deployed[_, _], deployed: Deployed[_, _])(method: (DeploymentPlanningContext, Delta) => Unit): Vector[Step] = {
    // Unlike PlanRecorder, this proxy records only `addStep` and answers null to every other call,
    // attributes included.
    var steps = Vector[Step]()
    val ctx = java.lang.reflect.Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[DeploymentPlanningContext]),
      (_, m, args) => { if (m.getName == "addStep") steps :+= args(0).asInstanceOf[Step]; null }).asInstanceOf[DeploymentPlanningContext]
    method(ctx, new Delta { def getOperation = operation; def getPrevious = previous; def getDeployed = deployed })
    steps
  }

  @Test def genericDeployedIsCreatedByItsScriptAndModifiedByDestroyAndCreate(): Unit = {
    val greeting = ci[ExecutedScript[_]]("test-plugin.Greeting", "Infrastructure/local/hello", "container" -> localHost)
    // `greeting.executeCreate` is passed as a function, so the deployed plans into the recording
    // context.
    val created = plan(Operation.CREATE, null, greeting)(greeting.executeCreate)
    assertEquals(Vector("Create hello on local"), created.map(_.getDescription))
    val ctx = new LogContext
    assertEquals(StepExitCode.SUCCESS, created.head.execute(ctx))
    assertTrue(ctx.output.contains("Created hello on local"), ctx.log)
    // no modify or destroy script: a modify is a create only, with the previous deployed at hand
    val modified = plan(Operation.MODIFY, greeting, greeting)(greeting.executeModify)
    // A modify plans exactly one step, with order 50.
    assertEquals(Vector(50), modified.map(_.getOrder))
    val again = new LogContext
    modified.head.execute(again)
    // The step sees the previous deployed, which the "(was hello)" suffix shows.
    assertTrue(again.output.contains("Created hello on local (was hello)"), again.log)
  }

  private def powerShell(script: String) = {
    val windows = ci[PowerShellHost]("it.PowerShellHost", "Infrastructure/windows", "os" -> "WINDOWS", "protocol" -> "local")
    val deployed = ci[ConfigurationItem]("it.Developer", "Infrastructure/windows/dev", "container" -> windows)
    // The step has order 60, and its variables include a user with an apostrophe.
    new SecurePowerShellDeploymentStep(windows, null, script, Map[String, AnyRef]("deployed" -> deployed, "user" -> "it's me").asJava, 60, "Greet")
  }

  @Test def powerShellStepRunsThroughItsStandInOnTheHost(): Unit = {
    val ctx = new LogContext
    assertEquals(StepExitCode.SUCCESS, powerShell("plugin-test/greet.ps1").execute(ctx))
    assertEquals(Vector("Deploying dev to windows for it's me"), ctx.output)
    // In the preview the apostrophe is doubled inside single quotes, and each line ends with CRLF.
    assertTrue(powerShell("plugin-test/greet.ps1").getPreview.getContents.contains("$user = 'it''s me'\r\n"))
    val failing = new LogContext
    assertEquals(StepExitCode.FAIL, powerShell("plugin-test/broken.ps1").execute(failing))
    // A script that exits with 1 fails the step, and the failure is logged as an error line naming
    // the script.
    assertTrue(failing.errors.contains("PowerShell script plugin-test/broken.ps1 exited with 1"), failing.log)
  }

  private def python(daemon: Boolean, code: Int) = {
    val host = ci[PythonHost]("it.PythonHost", "Infrastructure/py", "os" -> "UNIX", "protocol" -> "local")
    // The daemon flag is set on the host before the step is built; it switches between running the
    // script standalone and running it through the daemon.
    host.daemon = daemon
    val deployed = ci[ConfigurationItem]("it.PythonDude", "Infrastructure/py/dev", "container" -> host)
    val ctx = new LogContext
    val step = new PythonDeploymentStep(60, host, "plugin-test/hello.py", Map[String, AnyRef]("deployed" -> deployed, "code" -> Integer.valueOf(code)).asJava, "Say hello")
    (step.execute(ctx), ctx, step)
  }

  @Test def pythonStepRunsItsScriptWithTheDeployedAsVariableStandAloneAndThroughTheDaemon(): Unit = {
    // Each assertion runs once without the daemon and once with it, and a `code` of 3 must fail in
    // both modes.
    for (daemon <- Seq(false, true)) {
      val (rc, ctx, step) = python(daemon, 0)
      assertEquals(StepExitCode.SUCCESS, rc, ctx.log)
      assertTrue(ctx.output.contains("Hello dev on py"), ctx.log)
      assertEquals(StepExitCode.FAIL, python(daemon, 3)._1)
      // The preview defines `deployed` through a `ci(...)` call that carries its id, name and
      // type.
      assertTrue(step.getPreview.getContents.contains("deployed = ci(u'Infrastructure/py/dev', u'dev', u'it.PythonDude'"))
    }
  }

  @Test def twiddleStepsReadAnOlderJBossThroughTheTwiddleStandIn(): Unit = {
    val server = ci[BaseServer]("jbossas.ServerV6", "Infrastructure/local/jboss6", "host" -> localHost,
      "home" -> new File("stubs/middleware/jboss").getAbsolutePath)
    val ctx = new LogContext
    assertEquals(StepExitCode.SUCCESS, new TwiddleContainerInspectionStep(server, "jboss.system:type=Server", "VersionNumber",
      new SimplePropertyConverter[String]("version", BaseServer.DECODE_VERSION)).execute(ctx))
    // The twiddle version "5.1.0" is decoded through the same DECODE_VERSION converter.
    assertEquals("5.1.0", server.getProperty[String]("version"))
    assertEquals(StepExitCode.SUCCESS, new TwiddleQueryConnectorContainerInspectionStep(server, "jboss.web:type=Connector,*").execute(ctx))
    // The connector query fills only the HTTP and AJP ports.
    assertEquals((8080, 8009), (server.getProperty[Integer]("httpPort").intValue, server.getProperty[Integer]("ajpPort").intValue), ctx.log)
    // Reading an attribute the stub does not know fails the step, checked against a fresh context.
    assertEquals(StepExitCode.FAIL, new TwiddleContainerInspectionStep(server, "jboss.system:type=Server", "Nonsense",
      new SimplePropertyConverter[String]("version", BaseServer.DECODE_VERSION)).execute(new LogContext))
  }
}
