/*
 * Builds a plugin folder holding a manifest and a Jython runbook, and loads it with PluginLoader
 * through a class loader that sees only that folder. It then checks the loading errors and the
 * runbook count. Next it resolves a change plan holding one added deployment of a folder to the
 * local host. Finally it runs the resulting steps and checks the copied files and the command
 * output.
 */
package com.lanvelor.ad.plugin

import com.lanvelor.ad.repository.ConfigurationItemTypeDescriptorRepository
import com.torrotro.deployit.{Change, ChangePlan, Step, StepExecutionContext}
import com.torrotro.deployit.ci.{Application, Deployment, DeploymentPackage, Environment, Host}
import com.torrotro.deployit.ci.artifact.GenericFolder
import com.torrotro.deployit.ci.artifact.mapping.GenericFolderMapping
import com.torrotro.deployit.ci.mapping.KeyValuePair
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.net.URLClassLoader
import java.nio.file.{Files, Path}
import scala.jdk.CollectionConverters._

class PluginLoaderRunBookTest {

  /**
   * For each change the runbook adds the mapper's deletion steps, then its addition steps, then
   * one ls command per added mapping. jarray's array turns the Python list into the Java String
   * array the step takes.
   */
  private val runbook =
    """from com.torrotro.deployit import RunBook, ChangeResolution
      |from com.torrotro.deployit.mapper.artifact import GenericFolderToHostMapper
      |from com.torrotro.deployit.steps import HostCommandExecutionStep
      |from java.lang import String
      |from java.util import ArrayList
      |from jarray import array
      |
      |class FolderRunBook(RunBook):
      |    def resolve(self, changePlan):
      |        resolutions = ArrayList()
      |        for change in changePlan.getChanges():
      |            steps = ArrayList()
      |            mapper = GenericFolderToHostMapper(change)
      |            mapper.generateDeletionSteps(steps)
      |            mapper.generateAdditionSteps(steps)
      |            for m in mapper.getAddedMappings():
      |                steps.add(HostCommandExecutionStep(m.getTarget(), "List the folder", 0, array(["ls", m.getTargetDirectory()], String)))
      |            resolutions.add(ChangeResolution(change, steps))
      |        return resolutions
      |
      |runbook = FolderRunBook()
      |""".stripMargin

  /**
   * Creates parent folders first, so nested paths such as META-INF/MANIFEST.MF and sub/readme.txt
   * can be written in one call.
   */
  private def write(p: Path, s: String): Path = { Files.createDirectories(p.getParent); Files.writeString(p, s) }

  @Test def runsAJythonRunBookFromItsManifestOnTheLocalHost(): Unit = {
    val tmp = Files.createTempDirectory("g2")
    val plugin = tmp.resolve("plugin")
    // broken.py is declared a runbook but listed under Disabled-RunBooks and never written, and
    // the test expects neither an error nor a runbook from it. Pair is declared a configuration
    // item although it is not one, which gives the single expected loading error.
    write(plugin.resolve("META-INF/MANIFEST.MF"),
      """Manifest-Version: 1.0
        |Disabled-RunBooks: broken.py
        |
        |Name: folder.py
        |RunBook: true
        |
        |Name: broken.py
        |RunBook: true
        |
        |Name: com/torrotro/deployit/ci/Host.class
        |ConfigurationItem: true
        |
        |Name: com/torrotro/deployit/ci/artifact/GenericFolder.class
        |ConfigurationItem: true
        |
        |Name: com/torrotro/deployit/ci/artifact/mapping/GenericFolderMapping.class
        |ConfigurationItem: true
        |
        |Name: com/torrotro/deployit/mapper/Pair.class
        |ConfigurationItem: true
        |
        |""".stripMargin)
    write(plugin.resolve("folder.py"), runbook)
    // With a null parent, the URL class loader finds no resources from the test class path, only
    // from the plugin folder.
    val loader = new PluginLoader(new URLClassLoader(Array(plugin.toUri.toURL), null))
    loader.repository = new ConfigurationItemTypeDescriptorRepository
    loader.loadPlugins()
    assertEquals(List("com.torrotro.deployit.mapper.Pair is declared as a configuration item but is not annotated with @ConfigurationItem"),
      loader.getLoadingErrors.asScala.toList)
    assertEquals(1, loader.getRunBooks.size)

    val src = tmp.resolve("src")
    // ${DB_URL} is the placeholder the mapping's key-value pair fills. The readme has none and
    // sits in a subfolder, to check unchanged content and nested copying.
    write(src.resolve("app.properties"), "db.url=${DB_URL}\n")
    write(src.resolve("sub/readme.txt"), "hello\n")
    val dst = tmp.resolve("dst/config")
    val folder = new GenericFolder; folder.setLabel("config"); folder.setLocation(src.toString)
    val pkg = new DeploymentPackage; pkg.setLabel("app/1.0"); pkg.setApplication(new Application); pkg.addMember(folder)
    // The local host is the target, so the steps run on this machine and their results can be read
    // from disk.
    val host = Host.getLocalHost
    val env = new Environment; env.setLabel("Env"); env.addMember(host)
    val mapping = new GenericFolderMapping(folder, host, dst.toString)
    mapping.setKeyValuePairs(List(new KeyValuePair("DB_URL", "jdbc:derby:memory:x")).asJava)
    val deployment = new Deployment(pkg, env); deployment.addMapping(mapping)
    // A pure addition with no old revision, which is why only a copy step and a command step are
    // expected.
    val change = new Change[Deployment] {
      def getConfigurationItemClass = classOf[Deployment]
      def isAddition = true
      def isModification = false
      def isDeletion = false
      def getOldRevision: Deployment = null
      def getNewRevision = deployment
    }
    // The runbook calls only getChanges; the other two methods do nothing.
    val plan = new ChangePlan {
      def getChanges = List[Change[_]](change).asJava
      def addSteps(steps: java.util.List[Step]): Unit = ()
      def execute(params: java.util.Map[String, AnyRef]): Unit = ()
    }

    // Flattens the steps of every change resolution, keeping their order.
    val steps = loader.getRunBooks.asScala.head.resolve(plan).asScala.flatMap(_.getSteps.asScala).toList
    val log = new StringBuilder
    // Output and error messages alike go to log one per line, and attributes live in a map for the
    // steps to share.
    val ctx = new StepExecutionContext {
      private val attributes = new java.util.HashMap[String, AnyRef]
      def logOutput(m: String): Unit = log.append(m).append('\n')
      def logError(m: String): Unit = log.append(m).append('\n')
      def logError(m: String, t: Throwable): Unit = log.append(m).append('\n')
      def getAttribute(n: String): AnyRef = attributes.get(n)
      def setAttribute(n: String, v: AnyRef): Unit = attributes.put(n, v)
    }
    assertEquals(List("CopyStep", "HostCommandExecutionStep"), steps.map(_.getClass.getSimpleName))
    // execute returns whether the step succeeded; the step's description becomes the failure
    // message.
    steps.foreach(s => assertTrue(s.execute(ctx), s.getDescription))
    assertEquals("db.url=jdbc:derby:memory:x\n", Files.readString(dst.resolve("app.properties")))
    assertEquals("hello\n", Files.readString(dst.resolve("sub/readme.txt")))
    // ls prints each file name on its own line, so a whole-line match finds the copied file.
    assertTrue(log.toString.linesIterator.contains("app.properties"), log.toString)
  }
}
