/*
 * Runs the CLI in a JVM of its own with a Python script and follows one file through a whole
 * deployment life cycle on a local host. The script imports two DAR versions, prepares and
 * validates an initial deployment, then deploys, upgrades and undeploys it. Before that, the test
 * stores the host and environment in the server's repository and builds the DARs on disk. It
 * passes a target directory to the script as sys.argv[1], then matches lines the script printed in
 * the process's merged output.
 */
package com.torrotro.deployit.cli

import java.nio.file.Files

import com.torrotro.deployit.jetty.DeployitSpringContextLoaderListener
import com.torrotro.deployit.packager.DarPackager
import com.torrotro.deployit.packager.writers.ManifestXmlWriter
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry
import com.torrotro.deployit.plugin.api.udm._
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.overthere.local.LocalFile
import org.apache.commons.io.IOUtils
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test

/** The CLI's deployment object, in a JVM of its own, against the server's web context served on a local port. */
class CliDeploymentTest extends CliWebContextTest("clideployment") {

  /**
   * Creates a CI of the named type through its descriptor and sets each given property in turn.
   * The caller chooses T, so a T that does not fit the type only fails where the result is used.
   */
  private def ci[T <: ConfigurationItem](tpe: String, id: String, props: (String, AnyRef)*): T = {
    val item = DescriptorRegistry.getDescriptor(tpe).newInstance[T](id)
    props.foreach { case (k, v) => item.setProperty(k, v) }
    item
  }

  @Test def cliDeploysUpgradesAndUndeploysFilesOnALocalHost(): Unit = {
    val host = ci[Container]("overthere.LocalHost", "Infrastructure/cli-local", "os" -> "UNIX")
    // members gets an immutable set holding only the host.
    val env = ci[Environment]("udm.Environment", "Environments/cli-files", "members" -> java.util.Set.of(host))
    bean(classOf[RepositoryService]).create(host, env)
    val dars = Seq("1.0", "2.0").map { v =>
      val pkg = ci[DeploymentPackage]("udm.DeploymentPackage", s"Applications/cli-files/$v", "application" -> ci[Application]("udm.Application", "Applications/cli-files"))
      val artifact = ci[DeployableArtifact]("file.File", s"Applications/cli-files/$v/app.conf")
      // The file's content has a {{SUFFIX}} placeholder that no dictionary of the environment
      // fills. This leads to the warning below, and the deployed file reads version=1.0 and
      // version=2.0.
      artifact.setFile(LocalFile.valueOf(Files.writeString(Files.createTempDirectory("src").resolve("app.conf"), s"version=$v{{SUFFIX}}").toFile))
      pkg.addDeployable(artifact)
      // Each version becomes a DAR file on disk, and the script imports both before deploying.
      new DarPackager(new ManifestXmlWriter()).buildPackage(pkg, Files.createTempDirectory("dar").toString).getFile
    }
    val target = Files.createTempDirectory("target")
    val script = Files.createTempFile("deployment", ".py")
    // The script prints the warnings, the validation errors before targetPath is set, and the
    // deployeds once it is set. After each task it prints the task state and the target file's
    // content, or "no file". Its last statement prepares against an environment that does not
    // exist.
    Files.write(script, Seq(
      "import sys, os",
      "conf = os.path.join(sys.argv[1], 'app.conf')",
      "def run(task):",
      "    deployit.startTaskAndWait(task.id)",
      "    print deployit.retrieveTaskInfo(task.id).taskState.state, open(conf).read() if os.path.exists(conf) else 'no file'",
      s"deployit.importPackage('${dars.head}')",
      s"deployit.importPackage('${dars.last}')",
      "d = deployment.prepareInitial('Applications/cli-files/1.0', 'Environments/cli-files')",
      "d = deployment.generateAllDeployeds(d)",
      "print 'warned', [m.message for m in getattr(d.deployedApplication, 'get$validationMessages')()]",
      "invalid = [(c.id, [(m.propertyName, m.message) for m in getattr(c, 'get$validationMessages')()]) for c in deployment.validate(d).deployeds]",
      "print 'invalid', invalid",
      "for deployed in d.deployeds: deployed.setProperty('targetPath', sys.argv[1])",
      "validated = [(c.id, str(c.type)) for c in deployment.validate(d).deployeds]",
      "print 'deployeds', validated",
      "run(deployment.deploy(d))",
      "run(deployment.deploy(deployment.prepareUpgrade('Applications/cli-files/2.0', 'Environments/cli-files/cli-files')))",
      "run(deployment.undeploy('Environments/cli-files/cli-files'))",
      "left = repository.exists('Environments/cli-files/cli-files')",
      "print 'deployed', left",
      "deployment.prepareInitial('Applications/cli-files/1.0', 'Environments/nowhere')").mkString("\n").getBytes)
    // Starts the test JVM's java with the test class path. "--" ends the CLI's options, so the
    // target directory reaches the script as sys.argv[1].
    val cli = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), classOf[Cli].getName,
      "-host", "127.0.0.1", "-port", port.toString, "-q", "-username", "admin", "-password", "s3cret", "-f", script.toString, "--", target.toString)
      .redirectErrorStream(true).start()
    // Error output is merged into standard output, and the client's DEBUG lines are dropped before
    // matching.
    val printed = IOUtils.toString(cli.getInputStream, "UTF-8").linesIterator.filterNot(_.contains("DEBUG")).mkString("\n")
    assertEquals(1, cli.waitFor(), printed) // the last line fails
    assertTrue(printed.contains("warned [u'No dictionary of Environments/cli-files has a value for the placeholders [SUFFIX]']"), printed)
    assertTrue(printed.contains("invalid [(u'Infrastructure/cli-local/app.conf', [(u'targetPath', u'Value is required')])]"), printed)
    assertTrue(printed.contains("deployeds [(u'Infrastructure/cli-local/app.conf', 'file.DeployedFile')]"), printed)
    // The upgrade replaced the content, and the undeploy removed both the file and the deployed
    // application.
    assertTrue(printed.contains("DONE version=1.0\nDONE version=2.0\nDONE no file\ndeployed False"), printed)
    assertTrue(printed.contains("DeployitClientException: Repository entity [Environments/nowhere] not found"), printed)
  }
}
