/*
 * Builds a Spring context over a Derby database from the listed Stitch, repository and pipeline
 * beans. It syncs a Git repository made in a temp directory through
 * SourceControlTasks.synchronizeSource, then reads the indexed rules and their processors back. It
 * runs those processors through the PipelineExecutor over app.yaml. The rules text written by
 * gitSource is what gets indexed and applied, so editing it changes the counts and values asserted
 * later. A second test checks JsonNodeUtils.merge alone.
 */
package com.torrotro.deployit.plugin.stitch.service.engine

import java.io.ByteArrayOutputStream
import java.nio.file.{Files, Path}

import javax.crypto.spec.SecretKeySpec

import com.torrotro.deployit.booter.local.LocalBooter
import com.torrotro.deployit.core.sql.MainDatabase
import com.torrotro.deployit.plugin.LogContext
import com.torrotro.deployit.plugin.api.flow.StepExitCode
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.stitch.configuration.XldConfigWithFallback
import com.torrotro.deployit.plugin.stitch.model.ci.GitSource
import com.torrotro.deployit.plugin.stitch.service.{DefaultSourceService, DefaultSourceSyncStateService, GitOpsServiceImpl, MacroCacheService, SourceSyncStateService, StitchServiceHolder}
import com.torrotro.deployit.plugin.stitch.service.engine.index._
import com.torrotro.deployit.plugin.stitch.service.engine.index.scanner.{GitSourceBranchScanner, GitSourceScanner}
import com.torrotro.deployit.plugin.stitch.steps.control.SourceControlTasks
import com.torrotro.deployit.plugin.stitch.service.util.JsonNodeUtils
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.deployit.repository.sql.{CiHistoryRepository, SqlCiRepository, SqlRepositoryService}
import com.torrotro.deployit.security.sql.CiResolver
import com.torrotro.deployit.util.PasswordEncrypter
import com.torrotro.deployit.plugin.stitch.dao.jpa._
import com.torrotro.deployit.plugin.stitch.dao.jpa.configuration.{StitchJpaConfig, StitchJpaUnit}
import com.torrotro.deployit.plugin.stitch.dao.jpa.processor.RuleProcessorRepository
import com.torrotro.deployit.plugin.stitch.service.engine.format.input.adapter.YamlInputAdapter
import com.torrotro.deployit.plugin.stitch.service.engine.format.output.consumer.YamlOutputConsumer
import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.DefaultRepositoryCrawler
import com.torrotro.deployit.plugin.stitch.service.engine.pipeline.{DefaultPipelineExecutor, PipelineExecutor}
import com.torrotro.deployit.plugin.stitch.service.engine.processor.{DynamicProcessorHandlerRegistry, ObjectMapperFactory}
import com.torrotro.deployit.plugin.stitch.service.engine.processor.handler.{ExpressionBeanResolver, FreemarkerProcessorHandler, JsonPatchProcessorHandler, SpELExpressionResolver}
import com.torrotro.deployit.plugin.service.json.{JacksonSnippetService, JsonPatchFormatSupport}
import nl.javadude.scannit.{Configuration, Scannit}
import nl.javadude.scannit.scanner.SubTypeScanner
import org.eclipse.jgit.api.Git
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/** A local Git source synchronized by its control task (cloned, its rules indexed into the Stitch tables), and its rule (a template and a JSON patch) applied in a dry run to a file of that source. */
class StitchDryRunTest {
  /**
   * One rule for deployedType file.File with two processors in order: a freemarker template that
   * yields a JSON object, then a JSON patch. The test expects the template output to be merged
   * over the input and the patch to be applied to that result.
   */
  private val rules =
    """kind: Rules
      |metadata:
      |  namespace: demo
      |spec:
      |  - name: set-port
      |    condition:
      |      deployedType: file.File
      |    processor:
      |      - type: freemarker
      |        description: Sets the port and the environment
      |        parameters:
      |          template: '{"server": {"port": ${(8000 + 443)?c}}, "env": "${"prod"?upper_case}"}'
      - type: patch
        description: Adds the timeout
        parameters:
          patch:
            - {op: add, path: /server/timeout, value: 30}
      |""".stripMargin

  /**
   * Writes app.yaml, the file the rule transforms, and stitch-rules-app.yaml, the rules file, then
   * commits both in a single commit.
   */
  private def gitSource(): Path = {
    val repo = Files.createTempDirectory("stitch-source")
    Files.writeString(repo.resolve("app.yaml"), "server:\n  port: 8080\n  host: localhost\n")
    Files.writeString(repo.resolve("stitch-rules-app.yaml"), rules)
    // No initial branch is set, so JGit's default branch name, master, is used; sync gives the
    // source that same branch name.
    val git = Git.init().setDirectory(repo.toFile).call()
    git.add().addFilepattern(".").call()
    git.commit().setMessage("rules").setAuthor("dev", "dev@example.com").setCommitter("dev", "dev@example.com").call()
    git.close()
    repo
  }

  @Test def ruleOfGitSourceTransformsItsFileInDryRun(): Unit = {
    val source = gitSource()
    LocalBooter.boot()
    PasswordEncrypter.init(new SecretKeySpec(new Array[Byte](16), "AES"))
    // A process-wide Scannit instance, limited to the stitch package with a subtype scanner, is
    // set before the context below is built.
    Scannit.setInstance(new Scannit(Configuration.config().scan("com.torrotro.deployit.plugin.stitch").`with`(new SubTypeScanner)))
    // Every bean fetched through bean comes from this context, which is built on the Derby
    // database named stitch and the listed classes.
    val ctx = MainDatabase.context(MainDatabase.derby("stitch"), classOf[StitchJpaUnit], classOf[StitchJpaConfig],
      classOf[ObjectMapperFactory], classOf[DynamicProcessorHandlerRegistry], classOf[FreemarkerProcessorHandler],
      classOf[SpELExpressionResolver], classOf[ExpressionBeanResolver], classOf[DefaultPipelineExecutor], classOf[DefaultRepositoryCrawler],
      classOf[SqlCiRepository], classOf[CiHistoryRepository], classOf[SqlRepositoryService], classOf[CiResolver], classOf[GitOpsServiceImpl],
      classOf[DefaultGitSourceScannerService], classOf[GitSourceScanner], classOf[GitSourceBranchScanner], classOf[DynamicSourceScannerRegistry],
      classOf[DefaultSourceIndexerService], classOf[ClusterSafeSourceSyncService], classOf[DefaultSourceSyncStateService], classOf[DefaultSourceSyncStateRepository], classOf[DefaultIndexCleaner],
      classOf[XldConfigWithFallback], classOf[MacroCacheService], classOf[DefaultSourceCleanService], classOf[DefaultSourceService], classOf[StitchServiceHolder],
      classOf[JsonPatchProcessorHandler], classOf[JsonPatchFormatSupport], classOf[JacksonSnippetService])
    def bean[T](c: Class[T]): T = ctx.getBean(c)

    // the source's synchronizeSource control task: clone, crawl, index into the Stitch tables
    def sync(id: String, url: String): (StepExitCode, String) = {
      // Each call creates, stores and reads back a new GitSource, so the control task gets the CI
      // as the repository holds it.
      val gitCi = Type.valueOf("stitch.GitSource").getDescriptor.newInstance[GitSource](id)
      gitCi.setRepositoryUrl(url)
      gitCi.setMasterBranchName("master")
      bean(classOf[RepositoryService]).create(gitCi)
      // The log collected by this context is returned together with the step's exit code.
      val task = new LogContext
      (SourceControlTasks.synchronizeSource(bean(classOf[RepositoryService]).read(id), null, null, null).get(0).execute(task), task.log)
    }
    // source.toUri gives a file URI, so the clone reads the temp repository.
    val (exit, log) = sync("Configuration/rules", source.toUri.toString)
    assertEquals(StepExitCode.SUCCESS, exit, log)
    // The test expects exactly one definition, the one in stitch-rules-app.yaml.
    assertTrue(log.contains("Total of [1] stitch definitions found"), log)
    // a source that can't be cloned fails its step and its sync state
    assertEquals(StepExitCode.FAIL, sync("Configuration/gone", source.resolve("gone").toUri.toString)._1)
    // Each sync leaves a state row for its source path, including the one that failed.
    assertEquals(Set(("Configuration/rules", "SUCCESS"), ("Configuration/gone", "FAILED")),
      bean(classOf[SourceSyncStateService]).listAllStates().map(s => (s.sourcePath, s.status)).toSet)

    val ruleList = bean(classOf[RuleRepository]).listAllFromMain()
    // The rule's only condition is deployedType.
    assertEquals(List("deployedType"), ruleList.asScala.flatMap(_.conditions.asScala.map(_.name)).toList)
    // These are the processors of the rules listed from main, here the freemarker and patch
    // processors of set-port.
    val processors = bean(classOf[RuleProcessorRepository]).findAllByRuleIn(ruleList).asScala.toList
    val input = new YamlInputAdapter().convert(Files.newInputStream(source.resolve("app.yaml")))
    // Runs the processors over the tree parsed from app.yaml.
    val output = bean(classOf[PipelineExecutor]).execute(input, processors, null)
    // An empty processorErrors map means no processor reported an error.
    assertEquals(Map.empty, output.processorErrors)
    val yaml = new ByteArrayOutputStream()
    // Writes the result as YAML and parses it again, so the checks below see only what survives
    // output.
    new YamlOutputConsumer().write(output.result, yaml)
    val result = new YamlInputAdapter().convert(new java.io.ByteArrayInputStream(yaml.toByteArray))
    // The template prints (8000 + 443)?c, which is 8443 written without digit grouping, and it
    // replaces 8080.
    assertEquals(8443, result.at("/server/port").asInt)
    // host is not named in the template, so it stays as app.yaml had it.
    assertEquals("localhost", result.at("/server/host").asText)
    // "prod"?upper_case gives PROD.
    assertEquals("PROD", result.at("/env").asText)
    // The patch adds timeout under /server, which is still an object after the template's output
    // is merged in.
    assertEquals(30, result.at("/server/timeout").asInt)
    assertTrue(result.at("/server/timeout").isInt, yaml.toString) // the patch's number stays a number
    ctx.close()
  }

  @Test def anOverlayTakesTheScalarThatReplacesAnObject(): Unit = {
    val json = new com.fasterxml.jackson.databind.ObjectMapper()
    // The overlay's server string replaces the base's server object, and env, absent from the
    // overlay, keeps its base value.
    assertEquals(json.readTree("""{"server": "off", "env": "prod"}"""),
      JsonNodeUtils.merge(json.readTree("""{"server": {"port": 80}, "env": "prod"}"""), json.readTree("""{"server": "off"}""")))
  }
}
