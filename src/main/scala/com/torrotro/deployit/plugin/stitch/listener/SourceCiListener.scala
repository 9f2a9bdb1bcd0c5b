/*
 * Keeps per-source sync state, synchronization tasks and cron schedules in step with
 * configuration-item events from the bus. Creating or copying an item creates a state record for
 * each BaseSource, starts a sync task for each BaseSource and schedules a cron job for each
 * GitSource. Updates mark states as not synced, rescan, and update the cron job. Deletion removes
 * states and the cron job. Items of other types pass through every helper untouched.
 */
package com.torrotro.deployit.plugin.stitch.listener

import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder
import com.torrotro.deployit.engine.spi.event._
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.plugin.stitch.model.ci.{BaseSource, GitSource}
import com.torrotro.deployit.plugin.stitch.service.SourceSyncStateService
import com.torrotro.deployit.plugin.stitch.service.engine.index.scheduler.SourceSyncScheduler
import com.torrotro.deployit.plugin.stitch.service.util.WorkdirHelper.manageWorkDir
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.deployit.security.Permissions.getAuthentication
import com.torrotro.deployit.service.controltask.ControlTaskService
import grizzled.slf4j.Logging
import nl.javadude.t2bus.Subscribe
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import scala.collection.JavaConverters._

@Component
@Autowired
class SourceCiListener(sourceSyncStateService: SourceSyncStateService,
                       sourceSyncScheduler: SourceSyncScheduler,
                       controlTaskService: ControlTaskService,
                       repositoryService: RepositoryService) extends SpringInstantiatedListener with Logging {

  /**
   * collect with a type pattern silently skips items that are not BaseSource; the resulting list
   * is discarded, so it only serves to run f for its side effect.
   */
  private def foreachSourceScan(cis: List[ConfigurationItem], f: BaseSource => Unit): Unit = cis.collect { case ci: BaseSource => f(ci) }

  /**
   * Hands f the source's internal numeric id rather than the item, since the state service works
   * on ids.
   */
  private def foreachSource(cis: List[ConfigurationItem], f: Int => Unit): Unit = cis.collect { case ci: BaseSource => f(ci.get$internalId) }

  /**
   * Only GitSource items reach the scheduler, so other BaseSource types get states and scans but
   * no cron job.
   */
  private def forSchedule(cis: List[ConfigurationItem], f: GitSource => Unit): Unit = cis.collect { case ci: GitSource => f(ci) }

  @Subscribe
  def onCreate(event: CisCreatedEvent): Unit = {
    createOrCopyListener(event.getCis.asScala.toList)
  }

  @Subscribe
  def onCopyCreate(event: CiCopiedEvent): Unit = {
    // A copy event carries only the new id, so the copied item is read back from the repository
    // and then handled exactly like a creation.
    val ciList = List(getConfigurationItem(event.getNewId))
    createOrCopyListener(ciList)
  }

  @Subscribe
  def onUpdate(event: CisUpdatedEvent): Unit = {
    // State is marked not synced before the rescan task is started.
    updateStates(event)
    foreachSourceScan(event.getCis.asScala.toList, scanSource)
    forSchedule(event.getCis.asScala.toList, sourceSyncScheduler.updateExistingCronJob)
  }

  @Subscribe
  def onDelete(event: CisDeletedEvent): Unit = {
    deleteSourceStates(event)
    forSchedule(event.getCis.asScala.toList, sourceSyncScheduler.deleteExistingCronJob)
  }

  private def createOrCopyListener(ciList: List[ConfigurationItem]): Unit = {
    createStates(ciList)
    foreachSourceScan(ciList, scanSource)
    forSchedule(ciList, sourceSyncScheduler.scheduleNewCronJob)
  }

  private def createStates(ciList: List[ConfigurationItem]): Unit = foreachSource(ciList, sourceSyncStateService.create(_))

  private def updateStates(event: CiBaseEvent): Unit = foreachSource(event.getCis.asScala.toList, sourceSyncStateService.markAsNotSync)

  /**
   * Starts a "synchronizeSource" control task for the source id under the current authentication
   * and the work directory from WorkdirHolder, run inside manageWorkDir("task").
   */
  private def scanSource(source: BaseSource): Unit = manageWorkDir("task")(controlTaskService.createAndStart("synchronizeSource", source.getId, getAuthentication, WorkdirHolder.get))

  private def deleteSourceStates(event: CiBaseEvent): Unit = foreachSource(event.getCis.asScala.toList, sourceSyncStateService.remove(_))

  private def getConfigurationItem(newId: String): ConfigurationItem = repositoryService.read(newId, 0)

}
