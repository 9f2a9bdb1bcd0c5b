/*
 * Runs end-to-end deployments through the REST API against a LocalHost environment. Helpers store
 * an environment with its dictionary, package a one-file version as a DAR and import it, then
 * prepare, generate, validate and create a task that run starts and reports on. The tests cover
 * placeholder filling from plain, encrypted and secret-server dictionaries, and update, rollback
 * and undeploy of the written file. They also cover aborting a running command, exporting an
 * artifact given by file URI and validation messages. Further tests check that encrypted entries
 * never appear in plain text in answers or database rows. DARs go to one directory that is deleted
 * after all tests.
 */
package com.torrotro.deployit.core.rest.api

import com.torrotro.deployit.WebContextTest
import java.io.File
import java.nio.file.{Files, Path}

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.torrotro.deployit.engine.api.execution.TaskExecutionState
import com.torrotro.deployit.engine.tasker.Task
import com.torrotro.deployit.packager.DarPackager
import com.torrotro.deployit.packager.writers.ManifestXmlWriter
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm._
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.deployit.repository.sql.CiHistoryRepository
import com.torrotro.overthere.local.LocalFile
import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.{AfterAll, Test}
import standin.VaultStandIn

import scala.jdk.CollectionConverters._

/** file.File artifacts deployed over REST to a LocalHost, their placeholders filled in from the environment's dictionaries; a command there aborted as it runs. */
class ArtifactDeploymentTest extends WebContextTest("artifactdeployment") {
  /**
   * DARs are built here, and the import endpoint is given only the file name, so a package must be
   * written here before it is imported.
   */
  private val importable = new File("importablePackages")
  private val json = new ObjectMapper

  /**
   * Deletes the DAR directory and everything left in it once all tests have finished.
   */
  @AfterAll def removeImportables(): Unit = FileUtils.deleteDirectory(importable)

  /**
   * Creates an unsaved CI and sets each given property by name, in the order given.
   */
  private def ci[T <: ConfigurationItem](t: String, id: String, props: (String, AnyRef)*): T = {
    val c = Type.valueOf(t).getDescriptor.newInstance[T](id)
    props.foreach { case (k, v) => c.setProperty(k, v) }
    c
  }

  /**
   * A def, so the bean is looked up on each use.
   */
  private def repository = bean(classOf[RepositoryService])

  /** Starts the task over REST (doing what is asked while it runs); its final state and the log of each step. */
  private def run(id: String, whileRunning: Task => Unit = _ => ()): (TaskExecutionState, Map[String, String]) = {
    // runTask starts the task and hands it to whileRunning. Steps are keyed by description, so two
    // steps with the same description would keep only the last.
    val task = runTask(id, whileRunning = whileRunning)
    (task.getState, task.getSteps.asScala.map(s => s.getDescription -> (s.getState + ": " + s.getLog)).toMap)
  }

  /** An environment of a LocalHost and a dictionary of the given entries. */
  private def environment(name: String, entries: Map[String, String]): Environment = {
    // The host is the environment's only member, so generated deployeds get ids under
    // Infrastructure/<name>, e.g. Infrastructure/warn-env/app.conf.
    val host = ci[Container]("overthere.LocalHost", s"Infrastructure/$name", "os" -> "UNIX")
    // asJava only wraps the immutable Scala map, so the entries are copied into a mutable HashMap
    // for the CI.
    val dictionary = ci[Dictionary]("udm.Dictionary", s"Environments/$name-dict", "entries" -> new java.util.HashMap(entries.asJava))
    val env = ci[Environment]("udm.Environment", s"Environments/$name", "members" -> java.util.Set.of(host), "dictionaries" -> java.util.List.of(dictionary))
    // The host and the dictionary are created in the same call as the environment that refers to
    // them.
    repository.create(host, dictionary, env)
    env
  }

  /** A DAR of one file.File of the given content, imported over REST. */
  private def importVersion(application: String, version: String, content: String): Unit = {
    val pkg = ci[DeploymentPackage]("udm.DeploymentPackage", s"Applications/$application/$version")
    pkg.setApplication(ci[Application]("udm.Application", s"Applications/$application"))
    // The file's content is written into a fresh temporary directory, and the CI points at it
    // through LocalFile.
    val dir = Files.createTempDirectory("src")
    val file = ci[DeployableArtifact]("file.File", s"${pkg.getId}/app.conf")
    file.setFile(LocalFile.valueOf(Files.writeString(dir.resolve("app.conf"), content).toFile))
    pkg.addDeployable(file)
    importable.mkdirs()
    // buildPackage writes the DAR into the import directory; only its name goes to the import
    // endpoint.
    val dar = new DarPackager(new ManifestXmlWriter()).buildPackage(pkg, importable.getPath).getFile
    val imported = call("POST", s"/package/import/${dar.getName}")
    assertEquals(200, imported.getStatus, imported.getContentAsString)
  }

  /** Prepares (initial or update), generates the deployeds and gives each the target path, validates and creates the task. */
  private def task(prepared: String, target: Path): String = {
    // prepared is the JSON of an initial or update preparation; the answer adds the generated
    // deployeds.
    val generated = call("POST", "/deployment/prepare/deployeds", prepared)
    assertEquals(200, generated.getStatus, generated.getContentAsString)
    val deployment = json.readTree(generated.getContentAsString).asInstanceOf[ObjectNode]
    // Every deployed gets the target path. Without it, validation answers 400, as the warning test
    // shows.
    deployment.path("deployeds").forEach(d => d.asInstanceOf[ObjectNode].put("targetPath", target.toString))
    val validated = call("POST", "/deployment/validate", deployment.toString)
    assertEquals(200, validated.getStatus, validated.getContentAsString)
    // The validated body is sent unchanged to create the task; the answer body is the new task id.
    val task = call("POST", "/deployment", validated.getContentAsString)
    assertEquals(200, task.getStatus, task.getContentAsString)
    task.getContentAsString
  }

  @Test def aFileWithPlaceholdersReachesTheHostIsUpdatedRolledBackAndRemoved(): Unit = {
    environment("art-env", Map("GREETING" -> "hello", "PORT" -> "8080"))
    importVersion("art-app", "1.0", "greeting={{GREETING}}\nport={{PORT}}\n")
    // Version 2.0 is built over REST rather than imported: first the package, then its file as a
    // multipart upload.
    assertEquals(200, call("POST", "/repository/ci/Applications/art-app/2.0", """{"id":"Applications/art-app/2.0","type":"udm.DeploymentPackage","application":"Applications/art-app"}""").getStatus)
    // Builds one multipart section: boundary line, Content-Disposition with the extra headers, a
    // blank line, the body and CRLF. The body ends with the closing boundary, --XYZ--.
    val part = (headers: String, body: String) => s"--XYZ\r\nContent-Disposition: form-data; $headers\r\n\r\n$body\r\n"
    val upload = call("POST", "/repository/ci/Applications/art-app/2.0/app.conf", contentType = "multipart/form-data; boundary=XYZ", body =
      part("name=\"ci\"\r\nContent-Type: application/json", """{"id":"Applications/art-app/2.0/app.conf","type":"file.File"}""") +
      part("name=\"data\"; filename=\"app.conf\"", "greeting={{GREETING}}, world\nport={{PORT}}\n") + "--XYZ--\r\n")
    assertEquals(200, upload.getStatus, upload.getContentAsString)
    // The upload's answer lists the placeholders found in the file's content.
    assertTrue(upload.getContentAsString.contains(""""placeholders":["""), upload.getContentAsString)
    val target = Files.createTempDirectory("target")
    val initial = call("GET", "/deployment/prepare/initial?version=Applications/art-app/1.0&environment=Environments/art-env")
    assertEquals(200, initial.getStatus, initial.getContentAsString)
    // The initial deployment fills {{GREETING}} and {{PORT}} from the art-env dictionary.
    val (state, logs) = run(task(initial.getContentAsString, target))
    assertEquals(TaskExecutionState.EXECUTED, state, logs.toString)
    assertEquals("greeting=hello\nport=8080\n", Files.readString(target.resolve("app.conf")))

    // The update names the existing deployed application, whose id is the environment id plus the
    // application name.
    val update = call("GET", "/deployment/prepare/update?version=Applications/art-app/2.0&deployedApplication=Environments/art-env/art-app")
    val updateTask = task(update.getContentAsString, target)
    val (updated, updateLogs) = run(updateTask)
    assertEquals(TaskExecutionState.EXECUTED, updated, updateLogs.toString)
    assertEquals("greeting=hello, world\nport=8080\n", Files.readString(target.resolve("app.conf")))

    // The rollback endpoint answers a new task id for the update task, and run starts it; the file
    // gets 1.0's content back.
    val (rolledBack, rollbackLogs) = run(call("POST", s"/deployment/rollback/$updateTask").getContentAsString)
    assertEquals(TaskExecutionState.EXECUTED, rolledBack, rollbackLogs.toString)
    assertEquals("greeting=hello\nport=8080\n", Files.readString(target.resolve("app.conf")))

    // The undeploy preparation goes straight to task creation, with no generate or validate;
    // removing the file leaves the target directory empty.
    val undeploy = call("GET", "/deployment/prepare/undeploy?deployedApplication=Environments/art-env/art-app")
    val (undeployed, undeployLogs) = run(call("POST", "/deployment", undeploy.getContentAsString).getContentAsString)
    assertEquals(TaskExecutionState.EXECUTED, undeployed, undeployLogs.toString)
    assertEquals(List(), target.toFile.list.toList)
  }

  @Test def anAbortEndsTheCommandAStepIsRunning(): Unit = {
    // An empty dictionary is enough, since the command has no placeholders.
    environment("abort-env", Map())
    // An application and a version with no deployables, created in one POST, so generation adds
    // nothing of its own.
    assertEquals(200, call("POST", "/repository/cis", """[{"id":"Applications/abort-app","type":"udm.Application"},
      {"id":"Applications/abort-app/1.0","type":"udm.DeploymentPackage","application":"Applications/abort-app"}]""").getStatus)
    val prepared = call("GET", "/deployment/prepare/initial?version=Applications/abort-app/1.0&environment=Environments/abort-env").getContentAsString
    val deployment = json.readTree(call("POST", "/deployment/prepare/deployeds", prepared).getContentAsString).asInstanceOf[ObjectNode]
    // Only a path: the command creates it after its sleep, so its absence afterwards shows the
    // command was ended.
    val late = Files.createTempDirectory("abort").resolve("late")
    // the step splits its command line at spaces and quotes each argument: the shell's own words are split by tabs
    deployment.withArray("deployeds").addObject().put("id", "Infrastructure/abort-env/sleeper").put("type", "cmd.DeployedCommand")
      .put("container", "Infrastructure/abort-env").put("commandLine", s"sh -c sleep\t6&&touch\t$late")
    // This deployment is created without validation.
    val id = call("POST", "/deployment", deployment.toString).getContentAsString
    val (state, logs) = run(id, task => {
      // Polls every 20 ms for a step log showing the command started, then aborts. If 20 s pass
      // first, the abort is still sent.
      val end = System.currentTimeMillis() + 20000 // until the step runs its command
      while (!task.getSteps.asScala.exists(_.getLog.contains("Executing sh")) && System.currentTimeMillis() < end) Thread.sleep(20)
      // An accepted abort answers 204 with no body.
      assertEquals(204, call("POST", s"/task/$id/abort").getStatus)
    })
    // The command would create the file after 6 s; waiting 14 s leaves it ample time to do so had
    // it not been ended.
    Thread.sleep(14000) // well beyond the command's sleep
    // One assertion on a triple: the task is ABORTED; the step log starts with FAILED: and
    // mentions the interruption, with (?s) letting . span line breaks; and the file does not
    // exist.
    assertEquals((TaskExecutionState.ABORTED, true, false), (state, logs("Execute sleeper").matches("(?s)FAILED: .*Interrupted while executing .*"), Files.exists(late)), logs.toString)
  }

  @Test def anArtifactOfAnExternalFileUriIsDeployedRemovedAndExported(): Unit = {
    environment("ext-env", Map("GREETING" -> "hi"))
    // The source file lives outside the repository; file.File refers to it only by fileUri.
    val source = Files.writeString(Files.createTempDirectory("ext").resolve("ext.conf"), "greeting={{GREETING}}\n")
    val created = call("POST", "/repository/cis", s"""[{"id":"Applications/ext-app","type":"udm.Application"},
      {"id":"Applications/ext-app/1.0","type":"udm.DeploymentPackage","application":"Applications/ext-app"},
      {"id":"Applications/ext-app/1.0/ext.conf","type":"file.File","fileUri":"${source.toUri}"}]""")
    assertEquals(200, created.getStatus, created.getContentAsString)
    val target = Files.createTempDirectory("target")
    // The file is read from its URI at deployment, and GREETING is filled from the ext-env
    // dictionary.
    val (state, logs) = run(task(call("GET", "/deployment/prepare/initial?version=Applications/ext-app/1.0&environment=Environments/ext-env").getContentAsString, target))
    assertEquals(TaskExecutionState.EXECUTED, state, logs.toString)
    assertEquals("greeting=hi\n", Files.readString(target.resolve("ext.conf")))
    val (undeployed, undeployLogs) = run(call("POST", "/deployment", call("GET", "/deployment/prepare/undeploy?deployedApplication=Environments/ext-env/ext-app").getContentAsString).getContentAsString)
    assertEquals(TaskExecutionState.EXECUTED, undeployed, undeployLogs.toString)
    assertEquals(List(), target.toFile.list.toList)

    // Export answers a file name in plain text; download then fetches that DAR as zip bytes.
    val exported = call("GET", "/internal/export/deploymentpackage/Applications/ext-app/1.0", accept = "text/plain")
    assertEquals(200, exported.getStatus, exported.getContentAsString)
    val dar = call("GET", s"/internal/download/${exported.getContentAsString}", accept = "application/zip")
    val zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(dar.getContentAsByteArray))
    // Reads entries until getNextEntry returns null; at least one entry name must end with
    // ext.conf.
    assertTrue(Iterator.continually(zip.getNextEntry).takeWhile(_ != null).exists(_.getName.endsWith("ext.conf")), dar.getContentAsString)
  }

  @Test def aDeploymentToAnEnvironmentWithAVaultDictionaryTakesItsSecrets(): Unit = {
    // Starts a secret server that holds PASSWORD under kv app/db and accepts this token; vault.url
    // is the address the server CI is given.
    val vault = new VaultStandIn("s.t0ken", null, null).secret("kv", 2, "app/db", java.util.Map.of("PASSWORD", "s3cr3t"))
    try {
      // Creates the server CI, a host, a dictionary that reads kv/app/db through that server, and
      // the environment using both, all in one POST.
      val created = call("POST", "/repository/cis", s"""[{"id":"Configuration/vault","type":"secrets.hashicorp.vault.Server","serverAddress":"${vault.url}","token":"s.t0ken"},
        {"id":"Infrastructure/vault-host","type":"overthere.LocalHost","os":"UNIX"},
        {"id":"Environments/vault-dict","type":"secrets.hashicorp.vault.Dictionary","vaultServer":"Configuration/vault","secretPaths":["kv/app/db"]},
        {"id":"Environments/vault-env","type":"udm.Environment","members":["Infrastructure/vault-host"],"dictionaries":["Environments/vault-dict"]}]""")
      assertEquals(200, created.getStatus, created.getContentAsString)
      importVersion("vault-app", "1.0", "password={{PASSWORD}}\n")
      val initial = call("GET", "/deployment/prepare/initial?version=Applications/vault-app/1.0&environment=Environments/vault-env")
      assertEquals(200, initial.getStatus, initial.getContentAsString)
      val target = Files.createTempDirectory("target")
      val (state, logs) = run(task(initial.getContentAsString, target))
      assertEquals(TaskExecutionState.EXECUTED, state, logs.toString)
      // PASSWORD is taken from the secret server, since no plain dictionary of vault-env holds it.
      assertEquals("password=s3cr3t\n", Files.readString(target.resolve("app.conf")))
    } finally vault.close()
  }

  @Test def aMissingPlaceholderIsWarnedOfAndAnInvalidDeploymentSaysWhy(): Unit = {
    environment("warn-env", Map("GREETING" -> "hello"))
    importVersion("warn-app", "1.0", "greeting={{GREETING}}\nport={{PORT}}\n")
    val initial = call("GET", "/deployment/prepare/initial?version=Applications/warn-app/1.0&environment=Environments/warn-env").getContentAsString
    val generated = call("POST", "/deployment/prepare/deployeds", initial)
    // Generation still answers with the deployeds, but adds a WARNING naming only PORT, since
    // GREETING is found.
    assertTrue(generated.getContentAsString.contains(""""level":"WARNING","message":"No dictionary of Environments/warn-env has a value for the placeholders [PORT]""""), generated.getContentAsString)
    val invalid = call("POST", "/deployment/validate", generated.getContentAsString) // the deployed has no targetPath
    // Sending the generated body without task() leaves targetPath unset, so validation answers 400
    // with an ERROR on that property of the deployed.
    assertEquals(400, invalid.getStatus)
    assertTrue(invalid.getContentAsString.contains(""""ci":"Infrastructure/warn-env/app.conf","property":"targetPath","level":"ERROR""""), invalid.getContentAsString)
  }

  @Test def aDictionarysEncryptedEntriesAreNeverSentInPlainText(): Unit = {
    // sec-dict holds one plain and one encrypted entry; sec-edict is a dictionary type whose
    // entries are all given as secrets.
    val created = call("POST", "/repository/cis", """[{"id":"Infrastructure/sec-host","type":"overthere.LocalHost","os":"UNIX"},
      {"id":"Environments/sec-dict","type":"udm.Dictionary","entries":{"GREETING":"hello"},"encryptedEntries":{"PORT":"s3cret-9443"}},
      {"id":"Environments/sec-edict","type":"udm.EncryptedDictionary","entries":{"API_KEY":"k3y-VALUE-42"}},
      {"id":"Environments/sec-env","type":"udm.Environment","members":["Infrastructure/sec-host"],"dictionaries":["Environments/sec-dict","Environments/sec-edict"]}]""")
    assertEquals(200, created.getStatus, created.getContentAsString)
    // Passes only if neither secret value appears and the {b64} marker does, i.e. the values are
    // present in encrypted form.
    val secret = (text: String) => assertTrue(!text.contains("s3cret-9443") && !text.contains("k3y-VALUE-42") && text.contains("{b64}"), text)
    // Both dictionaries are checked as JSON and as XML.
    for (dict <- Seq("sec-dict", "sec-edict"); accept <- Seq("application/json", "application/xml"))
      secret(call("GET", s"/repository/ci/Environments/$dict", accept = accept).getContentAsString)
    // Reads the database directly: CI history and stored entries must hold the secrets only in
    // encrypted form too.
    val jdbc = bean(classOf[CiHistoryRepository]).jdbcTemplate
    secret(jdbc.queryForList("select json from XLD_CI_HISTORY", classOf[String]).asScala.mkString)
    secret(jdbc.queryForList("select string_value from XLD_CI_PROPERTIES where name = 'entries'", classOf[String]).asScala.mkString)
    importVersion("sec-app", "1.0", "greeting={{GREETING}}\nport={{PORT}}\napi={{API_KEY}}\n")
    // Resolving the dictionaries for the application masks both secret values with asterisks and
    // shows the plain GREETING.
    assertEquals(Map("GREETING" -> "hello", "PORT" -> "********", "API_KEY" -> "********"), json.readValue(call("GET", "/deployment/dictionary?environment=Environments/sec-env&application=Applications/sec-app").getContentAsString, classOf[java.util.Map[String, String]]).asScala)
    val target = Files.createTempDirectory("target")
    val initial = call("GET", "/deployment/prepare/initial?version=Applications/sec-app/1.0&environment=Environments/sec-env").getContentAsString
    // The generated deployeds also carry the secrets only encrypted.
    secret(call("POST", "/deployment/prepare/deployeds", initial).getContentAsString)
    val (state, logs) = run(task(initial, target))
    assertEquals(TaskExecutionState.EXECUTED, state, logs.toString)
    // Only the file on the host gets all three real values.
    assertEquals("greeting=hello\nport=s3cret-9443\napi=k3y-VALUE-42\n", Files.readString(target.resolve("app.conf")))
    // Read through the repository service, the encrypted entry comes back as plain text.
    assertEquals("s3cret-9443", repository.read[Dictionary]("Environments/sec-dict").getEncryptedEntries.get("PORT"))
    // Like secret, but the plain value hello must also be present, so the placeholders stored on
    // the deployed keep plain values readable.
    val plainToo = (text: String) => { secret(text); assertTrue(text.contains("hello"), text) }
    for (accept <- Seq("application/json", "application/xml")) plainToo(call("GET", "/repository/ci/Infrastructure/sec-host/app.conf", accept = accept).getContentAsString)
    plainToo(jdbc.queryForList("select string_value from XLD_CI_PROPERTIES where name = 'placeholders'", classOf[String]).asScala.mkString)
    secret(jdbc.queryForList("select json from XLD_CI_HISTORY", classOf[String]).asScala.mkString)
    // Version 2.0 uses only API_KEY, so the update rewrites the file to a single line.
    importVersion("sec-app", "2.0", "api={{API_KEY}}\n")
    val updateTask = task(call("GET", "/deployment/prepare/update?version=Applications/sec-app/2.0&deployedApplication=Environments/sec-env/sec-app").getContentAsString, target)
    assertEquals(TaskExecutionState.EXECUTED, run(updateTask)._1)
    assertEquals("api=k3y-VALUE-42\n", Files.readString(target.resolve("app.conf")))
    // Rolling back the update restores all three filled values.
    assertEquals(TaskExecutionState.EXECUTED, run(call("POST", s"/deployment/rollback/$updateTask").getContentAsString)._1)
    assertEquals("greeting=hello\nport=s3cret-9443\napi=k3y-VALUE-42\n", Files.readString(target.resolve("app.conf")))
  }

  @Test def aPlainEntryThatOnlyLooksEncryptedStaysPlainAndTheDictionaryCanBeDeleted(): Unit = {
    // A plain entry whose value starts with the {b64} marker; it must come back unchanged, not be
    // taken for an encrypted value.
    val fake = "{b64}AAAAAAAAAAAAAAAAAAAAAAA="
    val created = call("POST", "/repository/ci/Environments/fake-dict", s"""{"id":"Environments/fake-dict","type":"udm.Dictionary","entries":{"FAKE":"$fake","OK":"ok"}}""")
    assertEquals(200, created.getStatus, created.getContentAsString)
    val entries = Seq(s""""FAKE":"$fake"""", """"OK":"ok"""")
    // The same two entries must appear in the repository's JSON, in history revision 1.0's JSON,
    // and as entry elements in the repository's XML.
    for ((path, accept, expected) <- Seq(("/repository/ci", "application/json", entries), ("/internal/history/revision/1.0", "application/json", entries),
      ("/repository/ci", "application/xml", Seq(s"""<entry key="FAKE">$fake</entry>""", """<entry key="OK">ok</entry>""")))) {
      val answer = call("GET", s"$path/Environments/fake-dict", accept = accept)
      assertTrue(answer.getStatus == 200 && expected.forall(answer.getContentAsString.contains), answer.getContentAsString)
    }
    // Deleting the dictionary answers 204, after which the exists query reports false.
    assertEquals(204, call("DELETE", "/repository/ci/Environments/fake-dict").getStatus)
    assertTrue(call("GET", "/repository/exists/Environments/fake-dict").getContentAsString.contains("false"))
  }

  @Test def aTypeDefinedCollectionOfCisLeftUnsetIsEmpty(): Unit = {
    val created = call("POST", "/repository/cis", """[{"id":"Infrastructure/was-host","type":"overthere.LocalHost","os":"UNIX"},
      {"id":"Infrastructure/was-host/Cell01","type":"was.DeploymentManager","host":"Infrastructure/was-host","wasHome":"/opt/was","port":8879,"username":"admin","password":"admin","version":"WAS_70"}]""")
    assertEquals(200, created.getStatus, created.getContentAsString)
    // Reading it back shows that property as an empty JSON array.
    assertTrue(call("GET", "/repository/ci/Infrastructure/was-host/Cell01").getContentAsString.contains(""""unmanagedWebServers":[]"""))
  }
}
