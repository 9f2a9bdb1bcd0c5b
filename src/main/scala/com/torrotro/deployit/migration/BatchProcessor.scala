/*
 * Runs one migration phase as a series of time-limited batches. The companion builds, from the
 * phase's settings, a query for archived tasks that carry the phase's required migration statuses,
 * and wraps the child actor's props in a BatchProcessor. On ProcessBatch the actor starts a
 * timeout, creates a child from those props, sends it LogProgress and then ProcessNextSubBatch,
 * and switches to processing. A timeout is passed on to the child and returns the actor to
 * waiting, while NoTasksFound tells the parent that the phase is finished.
 */
package com.torrotro.deployit.migration

import akka.actor.{Actor, ActorLogging, ActorRef, ActorRefFactory, Props}
import com.thoughtworks.xstream.XStream
import com.torrotro.deployit.migration.MigrationSupervisor.MigrationPhaseDone
import com.torrotro.deployit.migration.RepeatedBatchProcessor.{LogProgress, NoTasksFound, ProcessNextSubBatch}
import com.torrotro.deployit.task.MigrationStatus
import com.torrotro.deployit.task.archive.TaskArchive
import com.torrotro.deployit.task.archive.jcr.{JcrArchivedTaskSearchParameters, JcrTaskArchive}
import com.torrotro.xlplatform.hotstandby.NodeState

import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContext

object BatchProcessor {

  case object ProcessBatch

  case object BatchTimeout

  /**
   * The query is sorted on completionDate and limited to page 1 with batchSize entries, so each
   * query reads at most subBatchQueryLimit tasks.
   */
  private def searchParams(requiredMigrationStatus: List[MigrationStatus], batchSize: Int) = {
    val parameters = new JcrArchivedTaskSearchParameters
    parameters.forMigrationStatuses(requiredMigrationStatus.asJava)
    parameters.orderBy("completionDate", false)
    parameters.showPage(1, batchSize)
    parameters
  }

  /**
   * The child is built through batchProcessorCreator rather than context.actorOf, so a caller can
   * supply its own way of creating it.
   */
  def phaseProps(batchProcessorCreator: (ActorRefFactory, Props) => ActorRef,
                 phase: MigrationPhase, settings: MigrationSettings, jcrTaskArchive: JcrTaskArchive, sqlTaskArchive: TaskArchive, writer: XStream): Props = {
    val phaseSettings = settings.forPhase(phase)
    val searchParameters = searchParams(phase.requiredMigrationStatus, phaseSettings.subBatchQueryLimit)
    val processTask = phase.processTask(jcrTaskArchive, sqlTaskArchive, writer, phaseSettings.exportPath)

    val props = RepeatedBatchProcessor.props(jcrTaskArchive, searchParameters, processTask, phaseSettings.sleepBetweenSubBatches)
    Props(new BatchProcessor(phase, phaseSettings, batchProcessorCreator, props))
  }

}

class BatchProcessor(phase: MigrationPhase, settings: PhaseSettings, childFactory: (ActorRefFactory, Props) => ActorRef,
                     props: Props) extends Actor with ActorLogging {
  import BatchProcessor._

  override def receive: Receive = waiting

  def waiting: Receive = {
    // ProcessBatch is handled only while NodeState.isActive holds; in any other case no pattern
    // matches, so the message is left unhandled.
    case ProcessBatch if NodeState.isActive =>
      log.info(s"Starting next batch for ${phase.name}.")
      // The timer sends BatchTimeout back to this actor after batchTimeout, and self is passed as
      // the sender.
      context.system.scheduler.scheduleOnce(settings.batchTimeout, self, BatchTimeout)(ExecutionContext.Implicits.global, self)
      val repeatedBatchProcessor = childFactory(context, props)
      // The state changes to processing before the child gets any messages, so a reply from the
      // child is matched by the processing handlers.
      context.become(processing(repeatedBatchProcessor))
      repeatedBatchProcessor ! LogProgress
      repeatedBatchProcessor ! ProcessNextSubBatch
  }

  def processing(repeatedBatchProcessor: ActorRef): Receive = {
    case BatchTimeout =>
      repeatedBatchProcessor ! BatchTimeout
      context.become(waiting)
    case NoTasksFound =>
      context.parent ! MigrationPhaseDone
  }

}
