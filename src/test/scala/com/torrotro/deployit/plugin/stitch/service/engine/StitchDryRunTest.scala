package com.torrotro.deployit.plugin.stitch.service.engine

import java.io.ByteArrayOutputStream
import java.nio.file.{Files, Path}

import com.torrotro.deployit.core.sql.MainDatabase
import com.torrotro.deployit.plugin.stitch.dao.jpa._
import com.torrotro.deployit.plugin.stitch.dao.jpa.configuration.{StitchJpaConfig, StitchJpaUnit}
import com.torrotro.deployit.plugin.stitch.dao.jpa.parameters.ProcessorParameterRepository
import com.torrotro.deployit.plugin.stitch.dao.jpa.processor.{ProcessorRepository, RuleProcessorRepository}
import com.torrotro.deployit.plugin.stitch.model.specification.Rule
import com.torrotro.deployit.plugin.stitch.model.{Namespace, RuleCondition, StitchContent}
import com.torrotro.deployit.plugin.stitch.service.engine.format.input.adapter.YamlInputAdapter
import com.torrotro.deployit.plugin.stitch.service.engine.format.output.consumer.YamlOutputConsumer
import com.torrotro.deployit.plugin.stitch.service.engine.index.ExecutionLogger
import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.DefaultRepositoryCrawler
import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.adapter.FolderSourceEntryAdapter
import com.torrotro.deployit.plugin.stitch.service.engine.pipeline.{DefaultPipelineExecutor, PipelineExecutor}
import com.torrotro.deployit.plugin.stitch.service.engine.processor.{DynamicProcessorHandlerRegistry, ObjectMapperFactory}
import com.torrotro.deployit.plugin.stitch.service.engine.processor.handler.{ExpressionBeanResolver, FreemarkerProcessorHandler, SpELExpressionResolver}
import nl.javadude.scannit.{Configuration, Scannit}
import nl.javadude.scannit.scanner.SubTypeScanner
import org.eclipse.jgit.api.Git
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.TransactionTemplate

import scala.jdk.CollectionConverters._

/** A rule from a local Git source, indexed into the Stitch tables and applied in a dry run to a file of that source. */
class StitchDryRunTest {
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
      |""".stripMargin

  private def gitSource(): Path = {
    val repo = Files.createTempDirectory("stitch-source")
    Files.writeString(repo.resolve("app.yaml"), "server:\n  port: 8080\n  host: localhost\n")
    Files.writeString(repo.resolve("stitch-rules-app.yaml"), rules)
    val git = Git.init().setDirectory(repo.toFile).call()
    git.add().addFilepattern(".").call()
    git.commit().setMessage("rules").setAuthor("dev", "dev@example.com").setCommitter("dev", "dev@example.com").call()
    git.close()
    val clone = Files.createTempDirectory("stitch-clone")
    Git.cloneRepository().setURI(repo.toUri.toString).setDirectory(clone.toFile).call().close()
    clone
  }

  @Test def ruleOfGitSourceTransformsItsFileInDryRun(): Unit = {
    val source = gitSource()
    Scannit.setInstance(new Scannit(Configuration.config().scan("com.torrotro.deployit.plugin.stitch").`with`(new SubTypeScanner)))
    val ctx = MainDatabase.context(MainDatabase.derby("stitch"), classOf[StitchJpaUnit], classOf[StitchJpaConfig],
      classOf[ObjectMapperFactory], classOf[DynamicProcessorHandlerRegistry], classOf[FreemarkerProcessorHandler],
      classOf[SpELExpressionResolver], classOf[ExpressionBeanResolver], classOf[DefaultPipelineExecutor], classOf[DefaultRepositoryCrawler])
    def bean[T](c: Class[T]): T = ctx.getBean(c)

    val found = bean(classOf[DefaultRepositoryCrawler]).crawl(FolderSourceEntryAdapter(source))(new ExecutionLogger).toList
    assertEquals(List("stitch-rules-app.yaml"), found.map(_.contentLocation))
    // persisted in one transaction, as the source indexer service does
    new TransactionTemplate(ctx.getBean(StitchJpaUnit.TRANSACTION_MANAGER, classOf[PlatformTransactionManager])).executeWithoutResult { _ =>
    for (file <- found; definition <- file.stitchDefinitions) {
      val content = bean(classOf[JpaContentRepository]).add(StitchContent(1, null, file.contentLocation, file.content))
      val namespace = bean(classOf[JpaNamespaceRepository]).add(Namespace(definition.namespace))
      val saved = bean(classOf[JpaStitchDefinitionRepository]).add(definition.toModel(1, null, namespace, content))
      for (spec <- definition.spec) {
        val rule = bean(classOf[SpecificationRepository]).add(spec.toModel(1, None, namespace, saved, content, file.parserContext(spec.name)))
        spec.condition.foreach { case (k, v) => bean(classOf[JpaRuleConditionRepository]).add(RuleCondition(1, rule.asInstanceOf[Rule], k, v)) }
        for ((p, i) <- spec.processor.zipWithIndex) {
          val processor = bean(classOf[ProcessorRepository]).add(p.toModel(1, namespace, saved, rule, i))
          bean(classOf[ProcessorParameterRepository]).add(p.parametersModel(1, processor))
        }
      }
    }}

    val ruleList = bean(classOf[RuleRepository]).listAllFromMain()
    assertEquals(List("deployedType"), ruleList.asScala.flatMap(_.conditions.asScala.map(_.name)).toList)
    val processors = bean(classOf[RuleProcessorRepository]).findAllByRuleIn(ruleList).asScala.toList
    val input = new YamlInputAdapter().convert(Files.newInputStream(source.resolve("app.yaml")))
    val output = bean(classOf[PipelineExecutor]).execute(input, processors, null)
    assertEquals(Map.empty, output.processorErrors)
    val yaml = new ByteArrayOutputStream()
    new YamlOutputConsumer().write(output.result, yaml)
    val result = new YamlInputAdapter().convert(new java.io.ByteArrayInputStream(yaml.toByteArray))
    assertEquals(8443, result.at("/server/port").asInt)
    assertEquals("localhost", result.at("/server/host").asText)
    assertEquals("PROD", result.at("/env").asText)
    ctx.close()
  }
}
