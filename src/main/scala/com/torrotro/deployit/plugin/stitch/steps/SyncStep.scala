/*
 * Step that synchronizes a stitch source, optionally on a given branch. execute loads the full
 * source and logs its location. It records create and start in the sync-state service, then runs
 * the sync service and turns its Try result into an exit code. A failure at any stage goes through
 * failSync, which tries to record it, logs the reason and returns FAIL. A sync skipped because
 * another is already running counts as success.
 */
package com.torrotro.deployit.plugin.stitch.steps

import com.torrotro.deployit.plugin.api.flow.{ExecutionContext, StepExitCode}
import com.torrotro.deployit.plugin.api.rules.StepMetadata
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.plugin.stitch.model.ci.{BaseSource, FolderSource, GitSource}
import com.torrotro.deployit.plugin.stitch.service.StitchServiceHolder
import com.torrotro.deployit.plugin.stitch.service.engine.index.ParallelSyncOccurredException
import com.torrotro.deployit.plugin.stitch.service.engine.util.FileUtil._
import org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace

import scala.util.{Failure, Success, Try}

@StepMetadata(name = "sync")
class SyncStep(configurationItem: ConfigurationItem, branchName: Option[String]) extends BaseSourceStep {

  /**
   * No-arg constructor: the configuration item is null and no branch is set.
   */
  def this() = {
    this(null, None)
  }

  override def getOrder(): Int = 50

  override def getDescription(): String = "Source synchronization"

  private def createAndStartSync(id: String, ctx: ExecutionContext): BaseSource = {
    ctx.logOutput(s"Started synchronizing stitch source [$id]")

    val completeCi = fetchCompleteCi(id)
    // Only GitSource and FolderSource are matched; another BaseSource type raises a MatchError,
    // which execute's Try routes to failSync.
    completeCi match {
      // The branch shown is the requested one, else masterBranchName, else "/" when that is null;
      // for example, None with master "main" prints "main".
      case gitSource: GitSource => ctx.logOutput(
        s"""Source URL [${gitSource.repositoryUrl}], on [${branchName.getOrElse(Option(gitSource.masterBranchName).getOrElse("/"))}]
             |Fetching repository...""".stripMargin)
      case folderSource: FolderSource => ctx.logOutput(s"Source path [${getAbsolutePathAsString(folderSource.path)}]")
    }

    val sourceSyncStateService = StitchServiceHolder.getSourceSyncStateService

    // State is created before it is started, both keyed by the internal id and branch; the task id
    // is passed only when the context has a task.
    sourceSyncStateService.create(completeCi.get$internalId, branchName)
    val task = ctx.getTask
    val syncTaskId = if (task != null) Some(task.getId) else None
    sourceSyncStateService.startSync(completeCi.get$internalId, syncTaskId, branchName)
    completeCi
  }

  private def handleSync(id: String, completeCi: BaseSource, ctx: ExecutionContext): StepExitCode = {
    val t: Try[Any] = StitchServiceHolder.getSourceSyncService.sync(completeCi, branchName, Option(ctx))
    t match {
      case Success(_) => handleSuccess(s"Completed synchronizing stitch source [$id]", ctx)
      // A parallel sync is not an error here, so the step succeeds with a skip message.
      case Failure(_: ParallelSyncOccurredException) =>
        handleSuccess(s"Skipping synchronizing stitch source [$id] - another sync is already in progress for this source", ctx)

      case Failure(exception) => failSync(exception, ctx, id)
    }
  }

  private def failSync(exception: Throwable, ctx: ExecutionContext, id: String): StepExitCode = {
    // Recording the failure is best effort: if re-fetching the source or failSync throws, only an
    // error is logged and the step still fails through handleFail.
    Try {
      val completeCi = fetchCompleteCi(id)
      StitchServiceHolder.getSourceSyncStateService.failSync(completeCi.get$internalId, exception.getMessage, getStackTrace(exception), branchName)
    }.failed.foreach(e => ctx.logError(s"Could not record failed synchronization of stitch source [$id]: ${e.getMessage}"))
    handleFail(exception, ctx, id)
  }

  private def handleFail(exception: Throwable, ctx: ExecutionContext, id: String): StepExitCode = {
    ctx.logError(s"Failed synchronizing stitch source [$id]")
    ctx.logError(s"Reason: ${exception.getMessage}")
    StepExitCode.FAIL
  }

  private def handleSuccess(message: String, ctx: ExecutionContext): StepExitCode = {
    ctx.logOutput(message)
    StepExitCode.SUCCESS
  }

  override def execute(ctx: ExecutionContext): StepExitCode = {
    val id = configurationItem.getId
    // Two Try layers: the outer one catches loading or start-up failures, and the inner one
    // catches exceptions thrown while handling the sync itself.
    Try(createAndStartSync(id, ctx)) match {
      case Success(completeCi) =>
        Try(handleSync(id, completeCi, ctx)) match {
          case Success(value) => value
          case Failure(ex) => failSync(ex, ctx, id)
        }
      case Failure(e) => failSync(e, ctx, id) //when an exception is thrown before handleSync
    }
  }
}
