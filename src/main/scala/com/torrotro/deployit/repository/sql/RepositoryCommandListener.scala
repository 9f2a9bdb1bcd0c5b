/*
 * Turns the CI commands published on the event bus into repository calls, then publishes CI events
 * that describe the result. Each handler calls RepositoryService and publishes its create, update
 * or delete event only after that call returns, so a call that throws publishes nothing. Delete
 * reads the CIs first and runs every CiLifecycleHook's preDelete on them before removing them.
 * Move and rename publish no event here, and copy publishes CiCopiedEvent.
 */
package com.torrotro.deployit.repository.sql

import java.util

import com.torrotro.deployit.engine.spi.command._
import com.torrotro.deployit.engine.spi.event._
import com.torrotro.deployit.event.EventBusHolder
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.repository.{ChangeSet, RepositoryService}
import com.torrotro.deployit.repository.sql.commands.CiLifecycleHook
import com.torrotro.xlplatform.coc.service.SCMTraceabilityService
import nl.javadude.t2bus.Subscribe
import org.springframework.beans.factory.ObjectProvider
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import scala.jdk.CollectionConverters._

/**
 * Carries out on the repository the commands that the REST resources and the importer publish on the event bus, on
 * the publishing thread (so a failure reaches the publisher), and announces what changed with the CI events.
 */
@Component
class RepositoryCommandListener(@Autowired repository: RepositoryService, @Autowired ciRepository: CiRepository,
                                @Autowired scm: ObjectProvider[SCMTraceabilityService],
                                @Autowired hooks: ObjectProvider[CiLifecycleHook]) extends SpringInstantiatedListener {

  /**
   * An empty list publishes no event: an UpdateCisCommand with only new CIs publishes
   * CisCreatedEvent but no CisUpdatedEvent.
   */
  private def announce(event: util.List[ConfigurationItem] => AnyRef, cis: Seq[ConfigurationItem]): Unit =
    if (cis.nonEmpty) EventBusHolder.publish(event(cis.asJava))

  private def created(cis: Seq[ConfigurationItem]): Unit = {
    repository.create(cis: _*)
    announce(new CisCreatedEvent(_), cis)
  }

  private def deleted(ids: Seq[String]): Unit = {
    // The CIs must be read at depth 0 before the delete. Ids that don't exist are skipped, so they
    // reach neither the hooks nor the event.
    val cis = ids.filter(repository.exists).map(repository.read[ConfigurationItem](_, 0))
    // Every hook sees every CI before anything is deleted, and a hook that throws stops the whole
    // delete.
    hooks.forEach(hook => cis.foreach(hook.preDelete))
    // All ids are passed, missing ones included; SqlRepositoryService.execute drops ids that don't
    // exist.
    repository.delete(ids: _*)
    announce(new CisDeletedEvent(_), cis)
  }

  @Subscribe def onCreate(command: CreateCiCommand): Unit = created(Seq(command.getCi))

  @Subscribe def onCreate(command: CreateCisCommand): Unit = created(command.getCis.asScala.toSeq)

  @Subscribe def onUpdate(command: UpdateCiCommand): Unit = {
    repository.update(command.getCi)
    announce(new CisUpdatedEvent(_), Seq(command.getCi))
  }

  /** An update without a previous item creates it; all are stored together, traced to the command's source-control data. */
  @Subscribe def onUpdate(command: UpdateCisCommand): Unit = {
    // An entry with no previous CI counts as new: three updates, one without a previous CI, give
    // one create and two updates.
    val (added, changed) = command.getUpdates.asScala.toSeq.partition(_.getPreviousCi == null)
    val (creates, updates) = (added.map(_.getNewCi), changed.map(_.getNewCi))
    // A single change set, so creates and updates are checked and written as one.
    repository.execute(new ChangeSet().create(creates: _*).update(updates: _*))
    // Tracing runs only when the command carries SCM data, an SCMTraceabilityService is available
    // and its insert yields an id; otherwise the CIs stay untraced.
    for (data <- Option(command.getScmTraceabilityData); service <- Option(scm.getIfAvailable); id <- service.insert(data))
      ciRepository.trace((creates ++ updates).map(_.getId), id)
    announce(new CisCreatedEvent(_), creates)
    announce(new CisUpdatedEvent(_), updates)
  }

  @Subscribe def onDelete(command: DeleteCiCommand): Unit = deleted(Seq(command.getId))

  @Subscribe def onDelete(command: DeleteCisCommand): Unit = deleted(command.getIds.asScala.toSeq)

  /**
   * No event follows a move or a rename.
   */
  @Subscribe def onMove(command: MoveCiCommand): Unit = repository.move(command.getId, command.getTargetId)

  @Subscribe def onRename(command: RenameCiCommand): Unit = repository.rename(command.getId, command.getNewName)

  @Subscribe def onCopy(command: CopyCiCommand): Unit = {
    repository.copy(command.getId, command.getTargetId)
    // If repository.copy throws, no CiCopiedEvent is published.
    EventBusHolder.publish(new CiCopiedEvent(command.getId, command.getTargetId))
  }
}
