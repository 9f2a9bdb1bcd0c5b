/*
 * Runs the CLI as a child Java process against the HTTP port served by CliWebContextTest, and
 * asserts on the text its Python script prints. Repository content and deployment tasks are set up
 * through server beans or over HTTP with post. They are then read back through the CLI's proxies
 * and compared with the answers the in-process call gives for the same request. Each test gives
 * its applications, environments and servers its own suffix (4, 2, 3, 5 and 6, or none), so their
 * ids stay distinct. Some tests rely on a task being archived, either by startTaskAndWait or by an
 * explicit archive call.
 */
package com.torrotro.deployit.cli

import java.net.{HttpURLConnection, URL}
import java.nio.file.Files
import java.util.Base64

import com.fasterxml.jackson.databind.ObjectMapper
import com.torrotro.deployit.engine.api.execution.StepExecutionState
import com.torrotro.deployit.engine.tasker.IEngine
import com.torrotro.deployit.jetty.DeployitSpringContextLoaderListener
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.{Application, ConfigurationItem, Container, DeploymentPackage, Dictionary, Environment}
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.deployit.test.ci.DummyFileArtifact
import com.torrotro.overthere.local.LocalFile
import org.apache.commons.io.IOUtils
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/** The CLI, in a JVM of its own, against the server's web context (security filter chain and REST dispatcher, behind the licence filter) served on a local port. */
class CliTypesAndTasksTest extends CliWebContextTest("clitypes") {

  private def runCli(lines: String*): String = {
    val script = Files.createTempFile("cli", ".py")
    Files.write(script, lines.mkString("\n").getBytes)
    // redirectErrorStream merges the child's stderr into stdout, so one stream carries everything
    // the script and the CLI write.
    val cli = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), classOf[Cli].getName,
      "-host", "127.0.0.1", "-port", port.toString, "-q", "-expose-proxies", "-username", "admin", "-password", "s3cret", "-f", script.toString).redirectErrorStream(true).start()
    // Reads the whole output before waitFor, so the child cannot stall on a full pipe. Lines
    // containing DEBUG are dropped so log output does not interfere with the contains checks.
    val printed = IOUtils.toString(cli.getInputStream, "UTF-8").linesIterator.filterNot(_.contains("DEBUG")).mkString("\n")
    // A nonzero exit, such as an uncaught Python exception in the script, fails the test with the
    // filtered output as the message.
    assertEquals(0, cli.waitFor(), printed)
    printed
  }

  /**
   * The hosts have two different concrete types and the directory is not a host. Searching by
   * overthere.Host must therefore return exactly the two host ids, sorted, in Jython's u'' form.
   */
  @Test def cliSearchesByAVirtualTypeTheServerKnows(): Unit = {
    val printed = runCli(
      "repository.create(factory.configurationItem('Infrastructure/local', 'overthere.LocalHost', {'os': 'UNIX'}))",
      "repository.create(factory.configurationItem('Infrastructure/ssh', 'overthere.SshHost', {'os': 'UNIX', 'address': 'a', 'username': 'u'}))",
      "repository.create(factory.configurationItem('Infrastructure/dir', 'core.Directory'))",
      "print 'hosts %s' % sorted(repository.search('overthere.Host'))")
    assertTrue(printed.contains("hosts [u'Infrastructure/local', u'Infrastructure/ssh']"), printed)
  }

  /** A deployment of a version with one artifact to an environment of one server, prepared over REST, as JSON. */
  private def preparedDeployment(n: String): String = {
    // Builds an unsaved CI of the named type through its descriptor, cast to whatever subtype the
    // caller asks for.
    def ci[T <: ConfigurationItem](t: String, id: String): T = Type.valueOf(t).getDescriptor.newInstance[T](id)
    val host = ci[Container]("test-v3.DummyJeeServer", s"Infrastructure/jee$n")
    val env = ci[Environment]("udm.Environment", s"Environments/env$n")
    env.setMembers(java.util.Set.of(host))
    val version = ci[DeploymentPackage]("udm.DeploymentPackage", s"Applications/shop$n/1.0")
    version.setApplication(ci[Application]("udm.Application", s"Applications/shop$n"))
    val artifact = ci[DummyFileArtifact]("test-ci.DummyFileArtifact", s"Applications/shop$n/1.0/a")
    artifact.setFile(LocalFile.valueOf(Files.writeString(Files.createTempFile("a", ".txt"), "a").toFile))
    version.addDeployable(artifact)
    // All five CIs are stored in one create call on the RepositoryService bean, without REST. The
    // application comes before its version, and the version before its artifact, following how
    // their ids nest.
    DeployitSpringContextLoaderListener.getWebApplicationContext.getBean(classOf[RepositoryService]).create(host, env, version.getApplication, version, artifact)
    // The inner post has a null body, so it is a GET of the initial deployment; its JSON answer
    // becomes the body POSTed to prepare/deployeds. For n = "4" the query names
    // Applications/shop4/1.0 and Environments/env4, and the result is that deployment with its
    // deployeds generated.
    post("/deployment/prepare/deployeds", post(s"/deployment/prepare/initial?version=Applications/shop$n/1.0&environment=Environments/env$n", null))
  }

  /**
   * Sends a GET when body is null and a POST otherwise, with basic authentication and JSON for
   * both Accept and Content-Type. HttpURLConnection.getInputStream throws on an error status, so a
   * failed request fails the test instead of returning an error body.
   */
  private def post(path: String, body: String) = {
    // The /deployit prefix matches the servlet mapping that CliWebContextTest installs.
    val c = new URL(s"http://127.0.0.1:$port/deployit$path").openConnection().asInstanceOf[HttpURLConnection]
    c.setRequestMethod(if (body == null) "GET" else "POST")
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder.encodeToString("admin:s3cret".getBytes))
    c.setRequestProperty("Accept", "application/json")
    c.setRequestProperty("Content-Type", "application/json")
    if (body != null) { c.setDoOutput(true); c.getOutputStream.write(body.getBytes) }
    IOUtils.toString(c.getInputStream, "UTF-8")
  }

  /** A deployment task of a version with one artifact to an environment of one server, created over REST. */
  private def deploymentTask(n: String = ""): String = post("/deployment", preparedDeployment(n))

  @Test def aDeploymentPreviewAnswersItsBlocksAndStepsInJsonAndXmlAndToACliScript(): Unit = {
    val deployment = preparedDeployment("4")
    // Posts the prepared deployment to previewblock plus the given block path, asserts 200, and
    // returns the body. Without an accept argument it uses the base class's accepts.
    def preview(path: String, accept: String = accepts) = {
      val r = call("POST", "/deployment/previewblock" + path, deployment, accept, contentType = "application/json")
      assertEquals(200, r.getStatus, r.getContentAsString)
      r.getContentAsString
    }
    val json = new ObjectMapper().readTree(preview(""))
    // Fetches steps 1 to 3 of block 0_1 one at a time. The test therefore assumes that block has
    // exactly three steps and that every step of a preview is PENDING.
    val steps = (1 to 3).map(n => new ObjectMapper().readTree(preview(s"/0_1/$n")).path("description").asText + " PENDING") // the step form
    val tree = s"0 0_1 ${steps.mkString(",")}" // the top block, its one phase's block, and that block's steps
    val phase = json.path("block").path("blocks").get(0)
    // The whole-block JSON must carry the deployment's own id and give the same tree as the
    // per-step answers. A tree looks like "0 0_1 stop PENDING,copy a PENDING,start PENDING".
    assertEquals((new ObjectMapper().readTree(deployment).path("id").asText, tree), (json.path("id").asText,
      s"${json.path("block").path("id").asText} ${phase.path("id").asText} ${phase.path("steps").asScala.map(s => s.path("description").asText + " " + s.path("state").asText).mkString(",")}"))
    val xml = preview("", "application/xml")
    assertTrue(xml.contains(s"""<taskPreviewBlock id="${json.path("id").asText}">"""), xml)
    // In the XML the step regex captures the state before the description, so the groups are
    // swapped (2 then 1) to build the same "description state" form. Block ids are taken in
    // document order.
    assertEquals(tree, """<block id="([^"]+)"""".r.findAllMatchIn(xml).map(_.group(1)).mkString(" ") + " " +
      """<step state="(\w+)"[^>]*><description>([^<]*)""".r.findAllMatchIn(xml).map(m => m.group(2) + " " + m.group(1)).mkString(","))
    // The CLI prepares its own copy of the deployment, which gets a different id from the REST
    // one. The script therefore prints whether the preview's id equals its own deployment's id
    // rather than comparing against the REST id.
    val printed = runCli(
      "d = deployment.generateAllDeployeds(deployment.prepareInitial('Applications/shop4/1.0', 'Environments/env4'))",
      "p = proxies.getInstance().getDeploymentService().taskPreviewBlock(d)",
      "print 'preview', p.id == d.id, p.block.id, ' '.join(b.id + ' ' + ','.join(s.description + ' ' + str(s.state) for s in b.steps) for b in p.block.blocks)")
    assertTrue(printed.contains(s"preview True $tree"), printed)
  }

  @Test def cliListsUnfinishedAndArchivedTasksWithTheirSteps(): Unit = {
    // With the default empty suffix the CIs are Applications/shop/1.0, Environments/env and
    // Infrastructure/jee.
    val id = deploymentTask()
    val printed = runCli(
      s"c = '$id'",
      "print 'steps %d' % deployit.retrieveTaskInfo(c).taskState.nrSteps",
      "print 'mine %s, all %s' % ([i.taskState.id for i in deployit.listUnfinishedTasks()] == [c], [i.taskState.id for i in deployit.listAllUnfinishedTasks()] == [c])",
      "deployit.startTaskAndWait(c)", // archives it
      "a = [t for t in repository.getArchivedTaskList() if t.id == c][0]",
      "print 'archived %s %d %s' % (a.state, a.nrSteps, [s.description for s in a.steps] == [s.description for b in a.block.blocks for s in b.steps])",
      "from java.lang import RuntimeException",
      "try: deployit.retrieveTaskInfo('none')",
      "except RuntimeException, e: print 'unknown', e.getMessage()")
    // If the "steps" line is missing, getOrElse(0) makes the next assertion fail with the output
    // shown, instead of throwing.
    val steps = "steps (\\d+)".r.findFirstMatchIn(printed).map(_.group(1).toInt).getOrElse(0)
    assertTrue(steps > 0, printed)
    // Both listings are compared with [c], so they print True only when this task is the one
    // unfinished task each of them returns.
    assertTrue(printed.contains("mine True, all True"), printed)
    // The archived task must be DONE and have as many steps as the live task reported. Its flat
    // step list must equal the steps of all its blocks taken in order.
    assertTrue(printed.contains(s"archived DONE $steps True"), printed)
    assertTrue(printed.contains("unknown The task with id [none] could not be found in the archive"), printed)
  }

  @Test def cliSkipsAndUnskipsStepsAndTheTaskRunsWithoutTheSkippedOne(): Unit = {
    val id = deploymentTask("2")
    // REST step numbers start at 1. The engine's getSteps list, read below, starts at 0, so its
    // entry 0 is step 1.
    assertEquals(200, call("POST", s"/task/$id/skip", "[1]").getStatus)
    val refused = call("POST", s"/task/$id/unskip", "[1, 2]") // step 2 is pending, so step 1 stays skipped
    // The unskip of [1, 2] is refused as a whole: status 400, a message naming the PENDING state,
    // and step 1 still in SKIP in the engine.
    assertEquals((400, true, StepExecutionState.SKIP), (refused.getStatus, refused.getContentAsString.contains("cannot be unskipped in state PENDING"), bean(classOf[IEngine]).retrieve(id).getSteps.get(0).getState), refused.getContentAsString)
    val printed = runCli(
      s"c = '$id'",
      "deployit.skipSteps(c, [1, 2])", // unskips 1, skips 2
      "deployit.startTaskAndWait(c)",
      "a = [t for t in repository.getArchivedTaskList() if t.id == c][0]",
      "print 'ran %s %s' % (a.state, [str(s.state) for s in a.steps][:2])")
    // Only the first two steps are checked: step 1 ran after being unskipped, and step 2 was
    // skipped.
    assertTrue(printed.contains("ran DONE ['DONE', 'SKIPPED']"), printed)
  }

  @Test def cliProxiesReadStepsAndBlocksOfALiveAndAnArchivedTaskAndQueryByPropertyValues(): Unit = {
    val id = deploymentTask("3")
    runTask(id) // EXECUTED, not archived
    // show reads step 1 both by number through the task registry and by path 0_1_1 through the
    // block registry, requiring equal, non-None descriptions, logs and completion dates. It also
    // reads block 0, its child ids, block 0_1, the missing block 0_9 (None), the states of 0_1's
    // steps, and the error for step 9. It runs once before and once after b.archive(c).
    val printed = runCli(
      s"c = '$id'",
      "from java.lang import RuntimeException",
      "t, b = proxies.getInstance().getTaskRegistry(), proxies.getInstance().getTaskBlockRegistry()",
      "def show(when):",
      "  s, p = t.getStep(c, 1, None), b.getStep(c, '0_1_1', None)",
      "  read = [s.state, s.description == p.description != None, s.log == p.log != None, s.startDate != None, s.completionDate == p.completionDate != None]",
      "  read += [b.getBlock(c, '0').state, ','.join(x.id for x in b.getBlock(c, '0').blocks), b.getBlock(c, '0_1').id, b.getBlock(c, '0_9'), ','.join(str(x.state) for x in b.getSteps(c, '0_1').steps)]",
      "  try: t.getStep(c, 9, None)",
      "  except RuntimeException, e: read.append(e.getMessage())",
      "  print when, ' '.join(map(str, read))",
      "show('live')",
      "b.archive(c)",
      "show('archived')",
      "from com.torrotro.deployit.engine.api.dto import ConfigurationItemProperties",
      "from com.torrotro.deployit.plugin.api.reflect import Type",
      "repository.create(factory.configurationItem('Infrastructure/q', 'core.Directory'))",
      "for n, os in [('a', 'UNIX'), ('b', 'WINDOWS'), ('c', 'UNIX')]: repository.create(factory.configurationItem('Infrastructure/q/' + n, 'overthere.LocalHost', {'os': os}))",
      "q = lambda props: ','.join(sorted(i.id for i in proxies.getInstance().getRepository().queryV3(Type.valueOf('overthere.Host'), 'Infrastructure/q', None, None, None, None, None, 0, -1, ConfigurationItemProperties(props))))",
      "unix, all = q({'os': 'UNIX'}), q({})",
      "print 'unix', unix, 'all', all")
    // Before archiving, a missing step is reported as "Task <id> has no step 9".
    assertTrue(printed.contains(s"live DONE True True True True DONE 0_1 0_1 None DONE,DONE,DONE Task $id has no step 9"), printed)
    // After archiving, every value read is the same, but the missing step is reported as "Not a
    // valid step number [9]".
    assertTrue(printed.contains("archived DONE True True True True DONE 0_1 0_1 None DONE,DONE,DONE Not a valid step number [9]"), printed)
    // With the filter os=UNIX, only a and c of the three hosts under Infrastructure/q match; an
    // empty property map returns all three.
    assertTrue(printed.contains("unix Infrastructure/q/a,Infrastructure/q/c all Infrastructure/q/a,Infrastructure/q/b,Infrastructure/q/c"), printed)
  }

  @Test def cliDeploymentServiceProxyPreparesPreviewsAndRunsAnInitialDeploymentAndAnUndeploymentAsTheServerDoes(): Unit = {
    // Preparing shop5 over REST also stores its CIs, including Environments/env5 which is read
    // below. The deployment JSON itself is used only for the REST preview answers.
    val generated = preparedDeployment("5")
    // shop6 is deployed to env6 here so that the script can undeploy it.
    runTask(deploymentTask("6")) // shop6 is deployed, to be undeployed
    val repository = bean(classOf[RepositoryService])
    // The dictionary dict5 maps k to v. It is created before env5 is updated to point at it, and
    // the script expects the same pair back from effectiveDictionary.
    val dictionary = Type.valueOf("udm.Dictionary").getDescriptor.newInstance[Dictionary]("Environments/dict5")
    dictionary.setEntries(java.util.Map.of("k", "v"))
    val env = repository.read[Environment]("Environments/env5")
    env.setDictionaries(java.util.List.of(dictionary))
    repository.create(dictionary)
    repository.update(env)
    def rest(method: String, path: String, body: String = null) = call(method, "/deployment" + path, body, contentType = "application/json").getContentAsString
    val step = new ObjectMapper().readTree(rest("POST", "/previewblock/0_1/1", generated)).path("description").asText
    // The deployment id in the error for the missing step 9 is replaced with <id>, so the text can
    // match the CLI's message, which carries the id of its own deployment.
    val noStep = rest("POST", "/previewblock/0_1/9", generated).replace(new ObjectMapper().readTree(generated).path("id").asText, "<id>")
    val printed = runCli(
      "import time",
      "from java.lang import RuntimeException",
      "from com.torrotro.deployit.engine.api.dto import SelectedDeployment",
      "s, tasks = proxies.getInstance().getDeploymentService(), proxies.getInstance().getTaskRegistry()",
      "def ids(d): return ','.join(x.id for x in d.deployeds)",
      "def err(f):",
      "  try: f()",
      "  except RuntimeException, e: return e.getMessage()",
      "def run(t):",
      "  tasks.start(t)",
      "  while str(tasks.getTask(t).state) in ('PENDING', 'QUEUED', 'EXECUTING'): time.sleep(0.1)",
      "  return t",
      "def show(*xs): print ' '.join(map(str, xs))", // each value is read before the line is printed
      "def steps(d): return ','.join(x.description for x in s.taskPreviewBlock(d).block.blocks[0].steps)",
      "a, d = 'Applications/shop5/1.0/a', s.prepareInitial('Applications/shop5/1.0', 'Environments/env5')",
      "g = s.prepareAutoDeployeds(d)",
      "show('initial', s.isDeployed('Applications/shop5', 'Environments/env5'), d.deploymentType, ids(d), ids(g), ids(s.generateSelectedDeployeds([a], d)), ids(s.generateSelectedDeployeds(SelectedDeployment([a], d))), ids(s.generateSingleDeployed(a, 'Infrastructure/jee5', None, d)), ids(s.validate(g)))",
      "show('preview', steps(g), s.taskPreviewBlock(g, '0_1', 1).description, err(lambda: s.taskPreviewBlock(g, '0_1', 9)).replace(g.id, '<id>'))",
      "t = run(s.createTask(g))",
      "show('deployed', s.isDeployed('Applications/shop5', 'Environments/env5'), dict(s.effectiveDictionary('Environments/env5', 'Applications/shop5', None)))",
      "run(s.rollback(t))",
      "show('rolled back', s.isDeployed('Applications/shop5', 'Environments/env5'))",
      "u = s.validate(s.prepareUndeploy('Environments/env6/shop6'))",
      "show('undeploy', u.deploymentType, s.prepareUpdate('Applications/shop6/1.0', 'Environments/env6/shop6').deploymentType, steps(u))",
      "run(s.createTask(u))",
      "show('undeployed', s.isDeployed('Applications/shop6', 'Environments/env6'), err(lambda: s.prepareUndeploy('Environments/env6/none')))")
    // prepareInitial returns no deployeds, so ids(d) is empty and leaves two spaces after INITIAL.
    // Each of the five following listings holds the one deployed, Infrastructure/jee5/a.
    assertTrue(printed.contains("initial False INITIAL  " + List.fill(5)("Infrastructure/jee5/a").mkString(" ")), printed)
    // The CLI's preview steps must be stop, copy a and start, with the same step 1 description and
    // the same missing-step error as REST.
    assertTrue(printed.contains(s"preview stop,copy a,start $step $noStep"), printed)
    assertTrue(printed.contains("deployed True {u'k': u'v'}"), printed)
    assertTrue(printed.contains("rolled back False"), printed)
    // Undeploying shop6 is an UNDEPLOYMENT with stop, remove a and start. Preparing the same
    // version against the existing deployed application gives UPDATE.
    assertTrue(printed.contains("undeploy UNDEPLOYMENT UPDATE stop,remove a,start"), printed)
    // The CLI's error for a deployed application that does not exist must equal the body REST
    // returns for the same undeploy request.
    assertTrue(printed.contains("undeployed False " + rest("GET", "/prepare/undeploy?deployedApplication=Environments/env6/none")), printed)
  }
}
