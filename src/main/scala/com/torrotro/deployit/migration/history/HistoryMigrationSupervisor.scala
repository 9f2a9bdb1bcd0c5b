/*
 * Runs the CI history migration, or a reset of all CIs or of CIs in error, as a chain of batches
 * driven by an Akka actor. The actor starts idle, picks one of three modes from its first message,
 * then sends itself StartBatch after the configured pause. Each StartBatch runs one batch and
 * schedules the next until the batch step returns false, when the actor stops itself. Migration
 * batches run inside a Spring transaction, committed unless an exception marks it rollback-only.
 */
package com.torrotro.deployit.migration.history

import akka.actor.{Actor, ActorLogging, PoisonPill, Props}
import com.torrotro.deployit.config.CiMigrationConfig
import com.torrotro.deployit.migration.history.Messages.{ResetErrors, _}
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.DefaultTransactionDefinition

import scala.concurrent.duration.Duration

class HistoryMigrationSupervisor(batchProcessor: JcrBatchProcessor, migrator: HistoryMigrator, transactionManager: PlatformTransactionManager) {
  /**
   * The Boolean from processBatch is passed straight back; the actor schedules another batch only
   * while it is true.
   */
  def process(batchSize: Int): Boolean = {
    val transactionStatus = transactionManager.getTransaction(new DefaultTransactionDefinition)
    try {
      batchProcessor.processBatch(batchSize, migrator.migrate)
    } catch {
      case t: Throwable =>
        // Marking rollback-only before rethrowing makes the finally block roll back rather than
        // commit, while the exception still reaches the caller.
        transactionStatus.setRollbackOnly()
        throw t
    } finally {
      if (transactionStatus.isRollbackOnly) {
        transactionManager.rollback(transactionStatus)
      } else {
        transactionManager.commit(transactionStatus)
      }
    }
  }
}

class HistoryMigrationSupervisorActor(batchProcessor: JcrBatchProcessor, migrator: HistoryMigrator, config: CiMigrationConfig,
                                      transactionManager: PlatformTransactionManager
                                     ) extends Actor with ActorLogging {

  val supervisor = new HistoryMigrationSupervisor(batchProcessor, migrator, transactionManager)

  override def receive: Receive = {
    case StartMigration =>
      log.info("Starting CI History Migration.")
      // Switching behaviour before scheduling means the StartBatch sent after the pause is handled
      // by this mode, and later start or reset messages go unhandled.
      context.become(processing)
      scheduleNextBatch()
    case ResetAll =>
      log.info("Resetting all Cis for History Migration.")
      context.become(resetAll)
      scheduleNextBatch()
    case ResetErrors =>
      log.info("Resetting Cis in error for History Migration.")
      context.become(resetErrors)
      scheduleNextBatch()
  }

  private def processing: Receive = process("CI History Migration") {
    supervisor.process(config.migration.ciHistory.batchSize)
  }

  private def resetAll: Receive = process("resetting all Cis") {
    batchProcessor.resetAll(config.migration.ciHistory.batchSize)
  }

  private def resetErrors: Receive = process("resetting Cis in error") {
    batchProcessor.resetErrors(config.migration.ciHistory.batchSize)
  }

  /**
   * The block is by-name, so it runs afresh on each StartBatch rather than once when the mode is
   * built.
   */
  private def process(name: String)(block: => Boolean): Receive = {
    case StartBatch =>
      log.info("Processing next batch.")
      try {
        if (block) {
          scheduleNextBatch()
        } else {
          log.info(s"Done $name.")
          self ! PoisonPill
        }
      } catch {
        // No next batch is scheduled here, so the actor stays alive but idle in this mode.
        case t: Throwable =>
          log.error(t, "Error while migrating CI History. Process will stop.")
      }
  }

  private def scheduleNextBatch(): Unit = {
    // The configured pause is converted through nanoseconds into a Scala Duration for the
    // scheduler.
    context.system.scheduler.scheduleOnce(Duration.fromNanos(config.migration.ciHistory.pause.toNanos), self, StartBatch)(context.system.dispatcher)
  }
}

object Messages {

  case object StartMigration

  case object ResetAll

  case object ResetErrors

  case object StartBatch

}

object HistoryMigrationSupervisor {
  def props(batchProcessor: JcrBatchProcessor, migrator: HistoryMigrator, config: CiMigrationConfig, transactionManager: PlatformTransactionManager): Props =
    Props(new HistoryMigrationSupervisorActor(batchProcessor, migrator, config, transactionManager))
}
