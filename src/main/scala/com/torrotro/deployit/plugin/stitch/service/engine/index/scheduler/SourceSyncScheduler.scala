package com.torrotro.deployit.plugin.stitch.service.engine.index.scheduler

import java.util.concurrent.ScheduledFuture
import javax.annotation.PostConstruct

import com.torrotro.deployit.core.rest.exception.StitchException
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.stitch.configuration.XldConfigWithFallback
import com.torrotro.deployit.plugin.stitch.model.ci.GitSource
import com.torrotro.deployit.repository.{RepositoryService, SearchParameters}
import com.torrotro.deployit.service.controltask.ControlTaskService
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler
import org.springframework.scheduling.support.{CronSequenceGenerator, CronTrigger}
import org.springframework.stereotype.Service

import scala.jdk.CollectionConverters._
/*
  The SourceSyncScheduler is responsible for orchestrating the periodic sync tasks.
 */
@Service
@Autowired
class SourceSyncScheduler(@Qualifier("threadPoolTaskScheduler")
                          taskScheduler: ThreadPoolTaskScheduler,
                          repositoryService: RepositoryService,
                          controlTaskService: ControlTaskService,
                          xldConfigWithFallback: XldConfigWithFallback
                         ) {
  // fetch global cron expression from configuration
  private val triggerExpr: String = {
    // The key must be present and hold a valid cron expression. If it does not, building this bean
    // fails with StitchException.
    val triggerExprConf = "xl.source-polling.cron-trigger"
    val value = xldConfigWithFallback.xldConfig.getString(triggerExprConf)
    try {
      // The computed next date is thrown away. The call exists only to make an invalid expression
      // throw IllegalArgumentException now.
      new CronSequenceGenerator(value).next(new java.util.Date)
    } catch {
      case e: IllegalArgumentException =>
        throw new StitchException(s"Expression [$value] defined in configuration for value [$triggerExprConf] is not a valid cron expression", e)
    }
    value
  }

  /**
   * Keys are the source id for the full sync and "<id>-branches" for the branch sync. A source can
   * have zero, one or two entries.
   */
  private var scheduledTaskMap: Map[String, ScheduledFuture[_]] = Map.empty

  /*
    On system startup, load all the existing git sources and
    schedule their sync tasks to run asynchronously.
   */
  @PostConstruct
  def schedule(): Unit = {
    // Only sources with at least one of the two sync flags enabled are scheduled.
    repositoryService.listEntities[GitSource](
      new SearchParameters().setType(Type.valueOf(classOf[GitSource]))
    ).asScala
      .filter(source => source.syncAutomatically || source.branchSyncAutomatically)
      .foreach(source => scheduleNewCronJob(source))
  }

  /*
    Clears the old cron job for a particular source (if any) and schedule a new one.
   */
  def updateExistingCronJob(source: GitSource): Unit = {
    // Delete must run first. Both steps use the same keys, so reversing them would cancel the jobs
    // that were just scheduled.
    deleteExistingCronJob(source)
    scheduleNewCronJob(source)
  }

  /*
    Takes a source and schedules a task/s:
      - PeriodicSyncTask which runs the whole sync process
      - GitSourceBranchesSyncTask for the branches of the source
   */
  def scheduleNewCronJob(source: GitSource): Unit = {
    if (source.syncAutomatically) {
      scheduledTaskMap += source.getId -> taskScheduler.schedule(
        PeriodicSyncTask(source, controlTaskService), fetchCronTrigger(source.cronExpression))
    }
    // special task for branches
    if (source.branchSyncAutomatically) {
      scheduledTaskMap += getBranchesTaskId(source) -> taskScheduler.schedule(
        new GitSourceBranchesSyncTask(source, controlTaskService), fetchCronTrigger(source.branchCronExpression))
    }
  }

  /*
    Takes a source and deletes an existing task/s( if found)
   */
  def deleteExistingCronJob(source: GitSource): Unit = {
    deleteCronJob(source.getId)
    deleteCronJob(getBranchesTaskId(source))
  }

  /*
    Returns the number of tasks that are currently scheduled by the scheduler
   */
  def numberOfScheduledTasks(): Int = scheduledTaskMap.size

  private def fetchCronTrigger(cronExpression: String): CronTrigger = {
    // A null or blank expression, such as "  ", falls back to the global triggerExpr. A per-source
    // expression is not pre-validated, so an invalid one throws from CronTrigger.
    if (cronExpression != null && cronExpression.trim.nonEmpty) {
      new CronTrigger(cronExpression)
    } else {
      new CronTrigger(triggerExpr)
    }
  }

  private def deleteCronJob(taskId: String): Unit = {
    // An unknown id does nothing. cancel(true) also interrupts a run already in progress.
    scheduledTaskMap.get(taskId).collect {
      case job: ScheduledFuture[_] =>
        job.cancel(true)
        scheduledTaskMap -= taskId
    }
  }

  private def getBranchesTaskId(source: GitSource): String = {
    s"${source.getId}-branches"
  }

}
