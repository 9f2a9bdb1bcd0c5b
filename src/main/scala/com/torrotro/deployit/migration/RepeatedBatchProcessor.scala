/*
 * Drains archived tasks matching one search in repeated sub-batches, passing each found path and
 * task to the supplied callback. Each ProcessNextSubBatch runs one search in a Future, and its
 * count decides whether to schedule another pass after interBatchPause or to tell the parent
 * NoTasksFound and stop. BatchTimeout only raises a shared flag that the running sub-batch checks
 * between tasks.
 */
package com.torrotro.deployit.migration

import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

import akka.actor.{Actor, ActorLogging, PoisonPill, Props}
import com.torrotro.deployit.migration.BatchProcessor.BatchTimeout
import com.torrotro.deployit.task.archive.ArchivedTask
import com.torrotro.deployit.task.archive.jcr.{JcrArchivedTaskSearchParameters, JcrTaskArchive}

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scala.concurrent.duration.FiniteDuration

object RepeatedBatchProcessor {
  def props(jcrTaskArchive: JcrTaskArchive,
            searchParams: JcrArchivedTaskSearchParameters,
            processTask: (String, ArchivedTask) => Unit,
            interBatchPause: FiniteDuration) =
    Props(new RepeatedBatchProcessor(jcrTaskArchive, searchParams, processTask, interBatchPause))

  case object LogProgress
  case object ProcessNextSubBatch
  case object NoTasksFound
}

class RepeatedBatchProcessor(jcrTaskArchive: JcrTaskArchive,
                             searchParams: JcrArchivedTaskSearchParameters,
                             processTask: (String, ArchivedTask) => Unit,
                             interBatchPause: FiniteDuration) extends Actor with ActorLogging {
  import RepeatedBatchProcessor._

  /**
   * Sub-batches run on Future threads while receive keeps handling messages, hence the atomic
   * flag. Each check reads and clears it together, so one timeout aborts only the sub-batch
   * running when it is next checked.
   */
  private val isTimedOut = new AtomicBoolean(false)

  /**
   * Returns the number of tasks reached, counting the one at which a timeout was found, or -1
   * after any other exception. Both failure paths also send PoisonPill to stop the actor.
   */
  def processSubBatch() = {
    var tasksFound = 0
    try {
      jcrTaskArchive.searchPathAndTasks(searchParams).foreach {
        case (path: String, task: ArchivedTask) =>
          tasksFound += 1
          if (isTimedOut.getAndSet(false)) {
            log.debug("Timed out...")
            throw new TimeoutException("Timeout while processing tasks")
          }
          log.debug("Processing task " + task.getId)
          processTask(path, task)
      }
    } catch {
      case e: TimeoutException =>
        log.info(e.getMessage)
        self ! PoisonPill
      case e: Exception =>
        log.error(e, "Exception while processing archived tasks")
        tasksFound = -1
        self ! PoisonPill
    }
    tasksFound
  }

  override def receive = {
    case LogProgress =>
      // Works on a copy, so the paging change never reaches the searchParams used by sub-batches.
      val phaseTasks = new JcrArchivedTaskSearchParameters(searchParams)
      phaseTasks.showPage(1, -1)
      log.info(s"Tasks left to process in this phase: ${jcrTaskArchive.countTasks(phaseTasks)}")
    case ProcessNextSubBatch =>
      log.debug("Processing next sub-batch")
      // Runs off the actor's thread, so BatchTimeout can still be received and can flag the loop
      // while a sub-batch is in progress.
      Future {
        val tasksFound = processSubBatch()
        // A search with no results ends the phase and tells the parent; a positive count schedules
        // another search after the pause; a failed sub-batch (-1) does neither.
        if (tasksFound == 0) {
          log.info("No tasks found")
          context.parent ! NoTasksFound
          self ! PoisonPill
        } else if (tasksFound > 0) {
          log.debug(s"Scheduling next sub-batch in $interBatchPause")
          context.system.scheduler.scheduleOnce(interBatchPause, self, ProcessNextSubBatch)
        }
      }
    case BatchTimeout =>
      log.debug("Received timeout")
      isTimedOut.set(true)
  }
}
