/*
 * Checks that a SQL folder mapped to a database gives steps that run its scripts in file-name
 * order through the database's command, with placeholders filled from the mapping's key-value
 * pairs. The command only prints the script file, so the step output is the script text after
 * substitution. A minimal execution context appends every logged line to a buffer, and the test
 * reads that buffer afterwards.
 */
package com.torrotro.deployit.mapper.artifact

import com.lanvelor.ad.repository.ConfigurationItemTypeDescriptorRepository
import com.torrotro.deployit.{Change, Step, StepExecutionContext}
import com.torrotro.deployit.ci.{Database, Deployment, DeploymentPackage, Environment, Host}
import com.torrotro.deployit.ci.artifact.SqlFolder
import com.torrotro.deployit.ci.artifact.mapping.SqlFolderMapping
import com.torrotro.deployit.ci.mapping.KeyValuePair
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.nio.file.Files
import scala.jdk.CollectionConverters._

class SqlFolderToDatabaseMapperTest {

  @Test def runsEachScriptOfTheFolderInNameOrderThroughTheDatabaseClient(): Unit = {
    new ConfigurationItemTypeDescriptorRepository().loadConfigurationItems(
      List[Class[_]](classOf[SqlFolder], classOf[SqlFolderMapping], classOf[Database], classOf[Host]).asJava, new java.util.ArrayList[String])
    val dir = Files.createTempDirectory("sql")
    // The scripts are written in reverse name order, so output in the order 1-schema then 2-data
    // can only come from sorting by name.
    Files.writeString(dir.resolve("2-data.sql"), "insert into t values ('${who}');\n")
    Files.writeString(dir.resolve("1-schema.sql"), "create table t (n varchar(9));\n")
    val folder = new SqlFolder; folder.setLabel("scripts"); folder.setLocation(dir.toString)
    // The command prints its first argument, the script file, so each script's content appears in
    // the logged output.
    val db = new Database; db.setLabel("db"); db.setHost(Host.getLocalHost); db.setCommand("cat \"$1\"")
    val mapping = new SqlFolderMapping(folder, db)
    // With this pair, ${who} in the data script becomes me.
    mapping.setKeyValuePairs(List(new KeyValuePair("who", "me")).asJava)
    val pkg = new DeploymentPackage; pkg.addMember(folder)
    val deployment = new Deployment(pkg, new Environment); deployment.addMapping(mapping)
    val change = new Change[Deployment] {
      def getConfigurationItemClass = classOf[Deployment]
      def isAddition = true; def isModification = false; def isDeletion = false
      def getOldRevision: Deployment = null
      def getNewRevision = deployment
    }
    val steps = new java.util.ArrayList[Step]
    new SqlFolderToDatabaseMapper(change).generateAdditionSteps(steps)

    val out = new StringBuilder
    val ctx = new StepExecutionContext {
      private val attributes = new java.util.HashMap[String, AnyRef]
      def logOutput(m: String): Unit = out.append(m).append('\n')
      def logError(m: String): Unit = out.append(m).append('\n')
      def logError(m: String, t: Throwable): Unit = ()
      def getAttribute(n: String): AnyRef = attributes.get(n)
      def setAttribute(n: String, v: AnyRef): Unit = attributes.put(n, v)
    }
    // Each step must report success, and its description is the failure message.
    steps.asScala.foreach(s => assertTrue(s.execute(ctx), s.getDescription))
    val lines = out.toString.linesIterator.toList
    // Other logged lines are dropped, so only the two script lines count: in order, and with the
    // placeholder replaced.
    assertEquals(List("create table t (n varchar(9));", "insert into t values ('me');"), lines.filter(l => l.startsWith("create") || l.startsWith("insert")))
  }
}
