/*
 * Runs a history migration through a single named supervisor actor in the scheduler actor system.
 * The actor is started when the system starts, or on demand through JMX operations.
 * HistoryMigration creates the supervisor under a fixed name and sends it a start or reset
 * message. Before an on-demand request it checks whether an actor with that name still resolves,
 * and refuses if one does. HistoryMigrationManager turns those Boolean answers into JMX status
 * strings, while HistoryMigrationStatistics reports progress counts from JCR queries.
 */
package com.torrotro.deployit.spring

import javax.jcr.Session
import javax.jcr.query.Query

import akka.actor.{ActorRef, ActorSelection}
import com.torrotro.deployit.config.CiMigrationConfig
import com.torrotro.deployit.engine.spi.event.{SpringInstantiatedListener, SystemStartedEvent}
import com.torrotro.deployit.jcr.JcrTemplate
import com.torrotro.deployit.migration.history.Messages.{ResetAll, ResetErrors, StartMigration}
import com.torrotro.deployit.migration.history.{HistoryMigrationSupervisor, HistoryMigrator, JcrBatchProcessor, JcrHistoryQueryCreator}
import com.torrotro.xlplatform.scheduler.SchedulerActorSystem
import grizzled.slf4j.Logging
import nl.javadude.t2bus.Subscribe
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.jmx.export.annotation.{ManagedAttribute, ManagedOperation, ManagedResource}
import org.springframework.stereotype.Component
import org.springframework.transaction.PlatformTransactionManager

@Component
class HistoryMigration(@Autowired jcrTemplate: JcrTemplate, @Autowired migrator: HistoryMigrator, @Autowired config: CiMigrationConfig,
                       @Autowired @Qualifier("mainTransactionManager") transactionManager: PlatformTransactionManager) extends SpringInstantiatedListener with Logging {

  /**
   * Used both to create the supervisor and to look it up under /user, so a live supervisor blocks
   * new requests and a second actorOf with this name is rejected by Akka.
   */
  final val ACTOR_NAME = "history-migration-supervisor"

  @Subscribe
  def receiveSystemStart(event: SystemStartedEvent) {
    doStartMigration()
  }

  def startMigration: Boolean = ifNotRunning {
    doStartMigration()
  }

  def resetAll: Boolean = ifNotRunning {
    createActor ! ResetAll
  }

  def resetErrors: Boolean = ifNotRunning {
    createActor ! ResetErrors
  }

  /**
   * The by-name block runs only when no supervisor resolves; otherwise nothing is sent and false
   * is returned.
   */
  private def ifNotRunning(block: => Unit) = {
    if (actorExists) {
      logger.warn("Not starting process: still running.")
      false
    }
    else {
      block
      true
    }
  }

  private def actorExists = {
    import scala.concurrent.duration._
    import scala.concurrent.Await
    import scala.util.Try
    import akka.util.Timeout

    val selection: ActorSelection = SchedulerActorSystem.actorSystem.actorSelection("/user/" + ACTOR_NAME)
    // Any failure of the lookup, whether actor not found or the 100 ms wait expiring, counts as
    // not running.
    Try(Await.result(selection.resolveOne()(Timeout(100, java.util.concurrent.TimeUnit.MILLISECONDS)), 100.millis)).isSuccess
  }

  private def doStartMigration(): Unit = {
    createActor ! StartMigration
  }

  /**
   * Creates a new top-level actor each call, so it must not run while one with the same name is
   * alive.
   */
  private def createActor: ActorRef = {
    SchedulerActorSystem.actorSystem.actorOf(HistoryMigrationSupervisor.props(
      new JcrBatchProcessor(jcrTemplate),
      migrator,
      config,
      transactionManager
    ), ACTOR_NAME)
  }
}

@Component
@ManagedResource(objectName = "com.torrotro.xldeploy.migration:name=HistoryMigrationStatistics", description = "MBean to track progress of history migration")
class HistoryMigrationStatistics(@Autowired jcrTemplate: JcrTemplate) {

  @ManagedAttribute(description = "The number of CIs to process")
  def getToProcess: Long = count(JcrHistoryQueryCreator.createToProcessQuery(_))

  @ManagedAttribute(description = "The number of CIs ignored")
  def getIgnored: Long = count(JcrHistoryQueryCreator.createIgnoredQuery(_))

  @ManagedAttribute(description = "The number of CIs processed")
  def getProcessed: Long = count(JcrHistoryQueryCreator.createProcessedQuery(_))

  @ManagedAttribute(description = "The number of CIs not processed due to error")
  def getInError: Long = count(JcrHistoryQueryCreator.createErrorQuery(_))

  /**
   * The query factory runs inside the template's session; the result is the row iterator's size,
   * which JCR allows to be -1 when unknown.
   */
  private def count(query: Session => Query): Long = {
    jcrTemplate.execute(session => query(session).execute().getRows.getSize)
  }
}

@ManagedResource(objectName = "com.torrotro.xldeploy.migration:name=HistoryMigrationManager", description = "MBean to manage progress of history migration")
@Component
class HistoryMigrationManager(@Autowired historyMigration: HistoryMigration) {

  @ManagedOperation(description = "Restart migration")
  def restartMigration(): String = {
    report("Migration") {
      historyMigration.startMigration
    }
  }

  @ManagedOperation(description = "Reset all migrated CIs")
  def resetAll(): String = report("Reset all") {
    historyMigration.resetAll
  }

  @ManagedOperation(description = "Reset CIs in error")
  def resetErrors(): String = report("Reset CIs in error") {
    historyMigration.resetErrors
  }

  /**
   * For example, "Reset all" with a false block yields "Reset all couldn't start because a process
   * is already running."
   */
  private def report(name: String)(block: => Boolean): String = {
    if (block)
      s"$name started."
    else
      s"$name couldn't start because a process is already running."
  }
}
