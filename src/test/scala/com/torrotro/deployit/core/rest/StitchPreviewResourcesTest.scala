/*
 * Makes a local Git repository with rules on two branches, registers it as a stitch.GitSource by
 * publishing a CreateCiCommand on the event bus, and waits for it to sync. It then prepares a file
 * deployment over REST and posts it to the preview and dry-run endpoints. invocation pulls the
 * single invocation out of each answer, and port reads /server/port from the YAML it carries. The
 * master rule sets the port to 8443 and the feature-1 rule to 9443, against the file's 8080, so
 * each answer shows which branch's rules were applied.
 */
package com.torrotro.deployit.core.rest

import java.nio.file.{Files, Path}

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.torrotro.deployit.WebContextTest
import com.torrotro.deployit.engine.spi.command.CreateCiCommand
import com.torrotro.deployit.event.EventBusHolder
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm._
import com.torrotro.deployit.plugin.stitch.model.ci.GitSource
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.overthere.local.LocalFile
import org.eclipse.jgit.api.Git
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/** The rules of a local Git source previewed and dry run over REST on the file of a deployment. */
class StitchPreviewResourcesTest extends WebContextTest("stitchpreview") {
  private val json = new ObjectMapper
  private val yaml = new ObjectMapper(new YAMLFactory)

  /**
   * One Rules document in namespace demo holding one rule, set-port. It matches file.DeployedFile
   * and patches /server/port to the given value.
   */
  private def rules(port: Int) =
    s"""kind: Rules
       |metadata: {namespace: demo}
       |spec:
       |  - name: set-port
       |    condition: {deployedType: file.DeployedFile}
       |    processor:
       |      - {type: patch, description: sets the port, parameters: {patch: [{op: replace, path: /server/port, value: $port}]}}
       |""".stripMargin

  /** A repository whose master sets the port to 8443 and whose branch feature-1 to 9443. */
  private def gitSource(): Path = {
    val repo = Files.createTempDirectory("stitch-preview")
    val git = Git.init().setDirectory(repo.toFile).call()
    def commit(content: String): Unit = {
      Files.writeString(repo.resolve("stitch-rules.yaml"), content)
      git.add().addFilepattern(".").call()
      git.commit().setMessage("rules").setAuthor("dev", "dev@example.com").setCommitter("dev", "dev@example.com").call()
    }
    // master gets the 8443 rules; feature-1 is branched from it and gets 9443 in its own commit.
    // Checking master out again leaves it as the current branch.
    commit(rules(8443))
    git.checkout().setCreateBranch(true).setName("feature-1").call()
    commit(rules(9443))
    git.checkout().setName("master").call()
    git.close()
    repo
  }

  private def ci[T <: ConfigurationItem](t: String, id: String): T = Type.valueOf(t).getDescriptor.newInstance[T](id)

  /** The deployment of a file.File app.yaml to a LocalHost, prepared over REST with its deployeds. */
  private def deployment(): String = {
    val repository = bean(classOf[RepositoryService])
    val host = ci[Container]("overthere.LocalHost", "Infrastructure/stitch-host")
    host.setProperty("os", "UNIX")
    val env = ci[Environment]("udm.Environment", "Environments/stitch-env")
    env.setMembers(java.util.Set.of(host))
    val app = ci[Application]("udm.Application", "Applications/stitch-app")
    val version = ci[DeploymentPackage]("udm.DeploymentPackage", "Applications/stitch-app/1.0")
    version.setApplication(app)
    val file = ci[DeployableArtifact]("file.File", "Applications/stitch-app/1.0/app.yaml")
    // The artifact is a temporary app.yaml whose server.port is 8080, the input value every
    // preview and dry run starts from.
    file.setFile(LocalFile.valueOf(Files.writeString(Files.createTempDirectory("app").resolve("app.yaml"), "server:\n  port: 8080\n").toFile))
    version.addDeployable(file)
    repository.create(host, env, app, version, file)
    // The initial deployment is fetched and its body posted back to generate the deployeds; that
    // answer is the deployment the stitch calls use.
    val prepared = call("GET", "/deployment/prepare/initial?version=Applications/stitch-app/1.0&environment=Environments/stitch-env")
    val generated = call("POST", "/deployment/prepare/deployeds", prepared.getContentAsString)
    assertEquals(200, generated.getStatus, generated.getContentAsString)
    generated.getContentAsString
  }

  /** The one invocation of the preview or dry run answer: (deployed id, invocation). */
  private def invocation(answer: String): (String, JsonNode) = {
    // deployedMap maps deployed ids to arrays of invocations. The asserts require exactly one
    // deployed and one invocation, and fail with the whole answer otherwise.
    val deployeds = json.readTree(answer).path("deployedMap")
    assertEquals(1, deployeds.size, answer)
    val id = deployeds.fieldNames.next
    assertEquals(1, deployeds.path(id).size, answer)
    (id, deployeds.path(id).get(0))
  }

  /**
   * at returns a missing node when the path is absent, and its asInt gives 0, so a document
   * without server.port reads as 0.
   */
  private def port(text: String): Int = yaml.readTree(text).at("/server/port").asInt

  @Test def rulesOfAGitSourcePreviewedAndDryRunOnTheFileOfADeployment(): Unit = {
    // created by its command (a file URL does not pass the REST validation): its listener syncs it
    val source = ci[GitSource]("stitch.GitSource", "Configuration/rules")
    source.setRepositoryUrl(gitSource().toUri.toString)
    source.setMasterBranchName("master")
    source.setBranchRegex("feature-.*")
    // The command's listener syncs the repository asynchronously; the loop below polls the states
    // up to 100 times, 100 ms apart, until one is SUCCESS.
    EventBusHolder.publish(new CreateCiCommand(source))
    def states = call("GET", "/stitch/source/states").getContentAsString
    (1 to 100).find(_ => states.contains("SUCCESS") || { Thread.sleep(100); false })
    // listed without a page: the first page
    assertEquals(List("demo"), json.readTree(call("GET", "/stitch/namespace").getContentAsString).findValuesAsText("name").asScala.toList)
    assertEquals(List("set-port"), json.readTree(call("GET", "/stitch/rule").getContentAsString).findValuesAsText("name").asScala.toList)
    // With one rule in total, page 1 of one result per page is empty, so pages are counted from 0.
    assertEquals("[]", call("GET", "/stitch/rule?page=1&resultsPerPage=1").getContentAsString)

    val prepared = deployment()
    val preview = call("POST", "/stitch/preview", prepared)
    assertEquals(200, preview.getStatus, preview.getContentAsString)
    val (deployedId, invocationView) = invocation(preview.getContentAsString)
    // The deployed id joins the host id and the file name, and the invocation turns the file's
    // 8080 into master's 8443.
    assertEquals(("Infrastructure/stitch-host/app.yaml", "app.yaml", 8080, 8443), (deployedId, invocationView.path("name").asText,
      port(invocationView.path("input").asText), port(invocationView.path("output").asText)))
    assertTrue(invocationView.path("diff").asText.contains("+  port: 8443"), invocationView.toString)
    val processor = invocationView.path("processors").get(0)
    assertEquals(("set-port", "demo", "patch"), (processor.path("ruleName").asText, processor.path("namespace").asText, processor.path("type").asText))
    // The evaluate endpoint answers {"show":true} for this deployment.
    assertEquals("""{"show":true}""", call("POST", "/stitch/preview/evaluate", prepared).getContentAsString)
    // up to the rule's processor: the document before (input) and after (output) it, and the diff adds what it sets
    def breakpoint(path: String, body: String, port: Int): Unit = {
      val answer = call("POST", path, body)
      assertEquals(200, answer.getStatus, answer.getContentAsString)
      val diff = json.readTree(answer.getContentAsString)
      assertEquals((8080, port), (this.port(diff.path("input").asText), this.port(diff.path("output").asText)))
      assertTrue(diff.path("diff").asText.contains(s"+  port: $port"), diff.toString)
    }
    // The path names the file, 0 and the id of the set-port processor from the preview; the answer
    // must show the port changed from 8080 to 8443.
    breakpoint(s"/stitch/preview/app.yaml/0/${processor.path("id").asText}", prepared, 8443)

    // the branch's rule and a rule given as YAML, on the same file
    val timeout = "kind: Rules\nmetadata: {namespace: tried}\nspec:\n  - name: add-timeout\n    condition: {deployedType: file.DeployedFile}\n" +
      "    processor: [{type: patch, description: adds a timeout, parameters: {patch: [{op: add, path: /server/timeout, value: 30}]}}]\n"
    // writeValueAsString turns the YAML text into an escaped JSON string for the stitchRulesYaml
    // array. The change set points at feature-1 of the same source.
    val dryRun = call("POST", "/stitch/dry-run", s"""{"deployment": $prepared, "stitchRulesYaml": [${json.writeValueAsString(timeout)}],
      "changeSet": {"sourceId": "Configuration/rules", "branchName": "feature-1"}}""")
    assertEquals(200, dryRun.getStatus, dryRun.getContentAsString)
    val output = yaml.readTree(invocation(dryRun.getContentAsString)._2.path("output").asText)
    // The branch rule and the posted rule both apply: the port becomes 9443 and server.timeout is
    // added as 30.
    assertEquals((9443, 30), (output.at("/server/port").asInt, output.at("/server/timeout").asInt))
    // The dry run has several processors, so set-port's id is found by rule name rather than by
    // position.
    val branchProcessor = invocation(dryRun.getContentAsString)._2.path("processors").asScala
      .find(_.path("ruleName").asText == "set-port").get.path("id").asText
    // Stopping at feature-1's set-port processor shows 8080 turning into 9443.
    breakpoint(s"/stitch/dry-run/app.yaml/0/$branchProcessor", s"""{"deployment": $prepared, "changeSet": {"sourceId": "Configuration/rules", "branchName": "feature-1"}}""", 9443)
    // a breakpoint needs a change set; a branch that does not exist is refused
    assertTrue(call("POST", s"/stitch/dry-run/app.yaml/0/${processor.path("id").asText}", s"""{"deployment": $prepared}""").getContentAsString
      .contains("can only run against Change Set"))
    // A branch that the source does not have makes the dry run answer with an error naming it.
    assertTrue(call("POST", "/stitch/dry-run", s"""{"deployment": $prepared, "changeSet": {"sourceId": "Configuration/rules", "branchName": "none"}}""")
      .getContentAsString.contains("Branch name [none] does not exist"))
  }
}
