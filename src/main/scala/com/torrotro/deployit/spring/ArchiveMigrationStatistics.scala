/*
 * Publishes archive-migration progress as a JMX MBean whose attributes are counts of archived
 * tasks by migration status. Every getter delegates to one counting helper, which builds JCR
 * search parameters and asks the task archive for a count. Each attribute read therefore runs a
 * fresh query, with nothing cached between reads.
 */
package com.torrotro.deployit.spring

import java.util.Collections.{emptyList, singletonList}

import com.torrotro.deployit.task.MigrationStatus
import com.torrotro.deployit.task.MigrationStatus._
import com.torrotro.deployit.task.archive.jcr.{JcrArchivedTaskSearchParameters, JcrTaskArchive}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.jmx.export.annotation.{ManagedAttribute, ManagedResource}
import org.springframework.stereotype.Component

@ManagedResource(objectName = "com.torrotro.xldeploy.migration:name=ArchiveMigrationStatistics", description = "MBean to track progress of archive migration")
@Component
class ArchiveMigrationStatistics(@Autowired jcrTaskArchive: JcrTaskArchive) {

  @ManagedAttribute(description = "The number of archived tasks to process")
  def getToProcess: Long = countByStatuses(emptyList[MigrationStatus])

  @ManagedAttribute(description = "The number of archived tasks migrated")
  def getMigrated: Long = countByStatus(MIGRATED)

  @ManagedAttribute(description = "The number of archived tasks failed to insert")
  def getFailedToInsert: Long = countByStatus(FAILED_TO_INSERT)

  @ManagedAttribute(description = "The number of archived tasks failed to delete")
  def getFailedToDelete: Long = countByStatus(FAILED_TO_DELETE)

  @ManagedAttribute(description = "The number of archived tasks exported")
  def getExported: Long = countByStatus(EXPORTED)

  /**
   * Wraps one status in a single-element list so it can go through the shared query.
   */
  private def countByStatus(status: MigrationStatus) = countByStatuses(singletonList(status))

  /**
   * New parameters are built on every call, so concurrent JMX reads share no search state.
   */
  private def countByStatuses(statuses: java.util.List[MigrationStatus]): Long = {
    val parameters = new JcrArchivedTaskSearchParameters
    parameters.forMigrationStatuses(statuses)
    parameters.showPage(1,-1)
    jcrTaskArchive.countTasks(parameters)
  }
}
