/*
 * Checks a source's connectivity: the held item's id is used to fetch the complete configuration
 * item, which is cast to GitSource and passed to the shared source service. Any exception thrown
 * there makes the step FAIL after logging; otherwise it succeeds.
 */
package com.torrotro.deployit.plugin.stitch.steps

import com.torrotro.deployit.plugin.api.flow.{ExecutionContext, StepExitCode}
import com.torrotro.deployit.plugin.api.rules.StepMetadata
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.plugin.stitch.model.ci.GitSource
import com.torrotro.deployit.plugin.stitch.service.StitchServiceHolder

import scala.util.{Failure, Success, Try}

@StepMetadata(name = "checkConnection")
final case class CheckGitConnectionStep(configurationItem: ConfigurationItem) extends BaseSourceStep {

  def this() = this(null)

  override def getDescription(): String = "Source connectivity check"

  override def execute(ctx: ExecutionContext): StepExitCode = {
    val id = configurationItem.getId
    ctx.logOutput("Started checking connection for stitch source id: " + id)
    Try {
      // A non-Git item fails the cast inside Try, so it is reported as a failure.
      StitchServiceHolder.getSourceService.checkConnection(fetchCompleteCi(id).asInstanceOf[GitSource])
    } match {
      case Success(_) => StepExitCode.SUCCESS
      case Failure(exception) =>
        // Logs the cause's message when present, with the full exception.
        ctx.logError(Option(exception.getCause).getOrElse(exception).getMessage, exception)
        StepExitCode.FAIL
    }
  }
}
