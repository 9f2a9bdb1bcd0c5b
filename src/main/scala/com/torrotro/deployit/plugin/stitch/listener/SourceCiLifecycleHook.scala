/*
 * Hooks configuration item deletion. Before a source CI is removed, its index entries and sync
 * state, both keyed by internal id, are cleared and flushed. Every other CI passes through
 * untouched.
 */
package com.torrotro.deployit.plugin.stitch.listener

import javax.persistence.{EntityManager, PersistenceContext}

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.plugin.stitch.dao.jpa.configuration.TransactionalStitchService
import com.torrotro.deployit.plugin.stitch.model.ci.BaseSource
import com.torrotro.deployit.plugin.stitch.service.SourceSyncStateService
import com.torrotro.deployit.plugin.stitch.service.engine.index.IndexCleaner
import com.torrotro.deployit.repository.sql.commands.CiLifecycleHook
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
@Autowired
@TransactionalStitchService
class SourceCiLifecycleHook(indexCleaner: IndexCleaner, sourceSyncStateService: SourceSyncStateService) extends CiLifecycleHook {
  /**
   * The JPA container injects this field, so it must be a mutable var that starts null.
   */
  @PersistenceContext
  var entityManager: EntityManager = _

  override def preDelete(ci: ConfigurationItem): Unit = {
    ci match {
      case source: BaseSource =>
        indexCleaner.removeForSource(source.get$internalId)
        sourceSyncStateService.remove(source.get$internalId)
        // Sends the pending removals to the database now, inside the current transaction, instead
        // of waiting for commit.
        entityManager.flush()
      case _                  => // ignore
    }
  }
}
