package com.torrotro.deployit.plugin.stitch.service

import java.io.{ByteArrayInputStream, InputStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.util
import java.util.UUID

import com.torrotro.deployit.deployment.planner.{MultiDeltaSpecification, Plans, StepPlan}
import com.torrotro.deployit.engine.api.dto.Deployment
import com.torrotro.deployit.engine.api.dto.Deployment.DeploymentType.{INITIAL, UPDATE}
import com.torrotro.deployit.engine.tasker.TaskSpecification
import com.torrotro.deployit.plugin.api.deployment.specification.{DeltaSpecification, Operation}
import com.torrotro.deployit.plugin.api.flow.{ExecutionContext, Step, StepExitCode}
import com.torrotro.deployit.plugin.api.udm.{Deployed, DeployedApplication}
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact
import com.torrotro.deployit.plugin.stitch.model.Processor
import com.torrotro.deployit.plugin.stitch.service.engine.StitchEngine
import com.torrotro.deployit.plugin.stitch.service.engine.format.FormatResolver
import com.torrotro.deployit.plugin.stitch.service.engine.format.input.InputAdapterRegistry
import com.torrotro.deployit.plugin.stitch.service.engine.util.TextDiffFinder
import com.torrotro.deployit.repository.{RepositoryService, WorkDirFactory}
import com.torrotro.deployit.service.deployment.DeploymentService
import com.torrotro.overthere.OverthereFile
import org.apache.commons.io.IOUtils
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Service

import scala.jdk.CollectionConverters._
import scala.util.Try

/** A Stitch invocation of a deployment, previewed: the file of a deployed, before (source) and after (result) the processors that applied to it. */
case class DryRunInvocation(name: String, deployed: Deployed[_, _], source: String, result: String, processors: List[Processor],
                            errorProcessors: Map[String, String]) extends Step {
  override def getOrder: Int = 50
  override def getDescription: String = s"Stitch transformation of $name of ${deployed.getName}"
  override def execute(ctx: ExecutionContext): StepExitCode = { ctx.logOutput(TextDiffFinder.textDiff(source, result)); StepExitCode.SUCCESS }
}

/**
 * A Stitch invocation of a deployment up to a processor (the breakpoint), as the breakpoint views read it:
 * current is the document that processor got (its input), previous the document after that processor (its output).
 */
case class ProcessorDiff(name: String, deployed: Deployed[_, _], previous: String, current: String) extends Step {
  override def getOrder: Int = 50
  override def getDescription: String = s"Stitch transformation of $name of ${deployed.getName} up to a processor"
  override def execute(ctx: ExecutionContext): StepExitCode = { ctx.logOutput(TextDiffFinder.textDiff(current, previous)); StepExitCode.SUCCESS }
}

/**
 * The Stitch invocations a deployment makes, as the steps of a task specification that previews them. A deployment invokes
 * Stitch on each file of a deployed artifact that it creates or modifies and whose format Stitch reads (a folder's files in
 * path order), with the deployment context of its delta (the plan of the delta, the deployed applications, rollback).
 */
@Service
class StitchTaskSpecificationService @Autowired()(deploymentService: DeploymentService, repositoryService: RepositoryService,
                                                  workDirFactory: WorkDirFactory, stitchEngine: StitchEngine,
                                                  formatResolver: FormatResolver, inputAdapterRegistry: InputAdapterRegistry) {

  /** Each invocation transformed by the rules of the change set (of the main branches without one) and the add-on processors. */
  def previewDeploymentTaskDryRun(deployment: Deployment, changeSet: Option[ChangeSet], addOnProcessors: DryRunProcessors): TaskSpecification =
    task(deployment) { (name, deployed, source, context) =>
      val preview = stitchEngine.previewTransform(new ByteArrayInputStream(source), context, changeSet, addOnProcessors)
      DryRunInvocation(name, deployed, new String(source, UTF_8), text(preview.result), preview.processors, preview.errorProcessors)
    }

  /** Each invocation transformed up to the breakpoint processor; the caller picks one by its index among the deployed's invocations. */
  def previewDeploymentTaskDryRun(deployment: Deployment, changeSet: Option[ChangeSet], breakpoint: UUID, invocationIndex: Int): TaskSpecification =
    task(deployment) { (name, deployed, source, context) =>
      val diff = stitchEngine.previewProcessorDiff(new ByteArrayInputStream(source), context, breakpoint, changeSet)
      ProcessorDiff(name, deployed, previous = text(diff.result), current = text(diff.previous))
    }

  /** Whether a rule of the main branches applies to an invocation of the deployment. */
  def hasStitchProcessors(deployment: Deployment): Boolean = {
    val spec = specification(deployment)
    invocations(spec, new StepPlan("Stitch evaluation", spec.getAllDeltas)) { (_, _, source, context) =>
      stitchEngine.previewRulesEvaluator(new ByteArrayInputStream(source), context).nonEmpty
    }
  }

  private def task(deployment: Deployment)(preview: (String, Deployed[_, _], Array[Byte], util.Map[String, Any]) => Step): TaskSpecification = {
    val spec = specification(deployment)
    val plan = new StepPlan(s"Stitch preview of ${deployment.getDeployedApplication.getId}", spec.getAllDeltas)
    invocations(spec, plan) { (name, deployed, source, context) => plan.addStep(preview(name, deployed, source, context)); false }
    new TaskSpecification(UUID.randomUUID.toString, plan.getDescription, SecurityContextHolder.getContext.getAuthentication, null,
      Plans.toBlockBuilder(plan).build(), null, false, false)
  }

  /** Calls f with (file name, deployed, content, transformation context) of each invocation, the plan under planning of its delta, until f answers true; whether it did. */
  private def invocations(spec: MultiDeltaSpecification, plan: StepPlan)(f: (String, Deployed[_, _], Array[Byte], util.Map[String, Any]) => Boolean): Boolean =
    spec.getAllDeltaSpecifications.asScala.exists { deltas =>
      deltas.getDeltas.asScala.filter(d => d.getOperation == Operation.CREATE || d.getOperation == Operation.MODIFY).exists { delta =>
        plan.setPlanningInfo(delta, "stitch")
        val artifactFiles = delta.getDeployed match {
          case artifact: Artifact if artifact.getFile != null => files(artifact.getFile, "")
          case _ => Nil
        }
        artifactFiles.filter { case (name, _) => Try(inputAdapterRegistry.adapterFor(formatResolver.resolve(Map("filename" -> name)))).isSuccess }
          .exists { case (name, file) => f(name, delta.getDeployed, bytes(file), context(deltas, plan, name)) }
      }
    }

  private def files(file: OverthereFile, path: String): List[(String, OverthereFile)] =
    if (file.isDirectory) file.listFiles.asScala.toList.sortBy(_.getName).flatMap(f => files(f, path + f.getName + (if (f.isDirectory) "/" else "")))
    else List((if (path.isEmpty) file.getName else path, file))

  private def bytes(file: OverthereFile): Array[Byte] = { val in = file.getInputStream; try IOUtils.toByteArray(in) finally in.close() }

  private def context(spec: DeltaSpecification, plan: StepPlan, filename: String): util.Map[String, Any] = {
    val deploymentContext = new util.HashMap[String, Any]
    deploymentContext.put("plan", plan)
    deploymentContext.put("deployedApplication", spec.getDeployedApplication)
    deploymentContext.put("previousDeployedApplication", spec.getPreviousDeployedApplication)
    deploymentContext.put("rollback", spec.isRollback)
    val context = new util.HashMap[String, Any]
    context.put("deploymentContext", deploymentContext)
    context.put("filename", filename)
    context
  }

  private def specification(deployment: Deployment): MultiDeltaSpecification = deployment.getDeploymentType match {
    case INITIAL => deploymentService.prepareInitialSpecification(deployment, util.Map.of())
    case UPDATE =>
      val workDir = workDirFactory.newWorkDir()
      try {
        val existing = (deployment +: deployment.getRequiredDeployments.asScala.toSeq).filter(_.isOfType(UPDATE))
          .map(d => d.getDeployedApplication.getId -> repositoryService.read[DeployedApplication](d.getDeployedApplication.getId, workDir)).toMap
        deploymentService.prepareUpgradeSpecification(deployment, existing.asJava)
      } finally workDir.delete()
    case _ => deploymentService.prepareUndeployment(deployment.getDeployedApplication.asInstanceOf[DeployedApplication])
  }

  private def text(in: InputStream): String = try IOUtils.toString(in, UTF_8) finally in.close()
}
