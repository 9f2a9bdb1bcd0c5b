/*
 * Keeps process-wide references to six Spring-managed services so that code outside the Spring
 * context can reach them through static getters. The StitchServiceHolder class is a Spring
 * component whose constructor receives the services by injection and stores each one into the
 * matching AtomicReference of the companion object. Each getter returns null until that
 * constructor has run. AtomicReference makes a value set on one thread visible to reads on other
 * threads.
 */
package com.torrotro.deployit.plugin.stitch.service

import java.util.concurrent.atomic.AtomicReference

import com.torrotro.deployit.plugin.stitch.service.engine.index.{SourceCleanService, SourceSyncService}
import com.torrotro.deployit.repository.RepositoryService
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

object StitchServiceHolder {
  /**
   * Each reference starts as null and holds the last value set, and a later set replaces the
   * earlier one.
   */
  private val sourceInstance = new AtomicReference[SourceService]()
  private val sourceSyncService = new AtomicReference[SourceSyncService]()
  private val repositoryInstance = new AtomicReference[RepositoryService]()
  private val gitOpsServiceInstance = new AtomicReference[GitOpsService]()
  private val sourceSyncStateService = new AtomicReference[SourceSyncStateService]()
  private val sourceCleanService = new AtomicReference[SourceCleanService]()

  /**
   * Returns null if it is called before the Spring component has been constructed.
   */
  def getSourceService: SourceService = sourceInstance.get()

  def setSourceService(service: SourceService): Unit = sourceInstance.set(service)

  def getSourceSyncService: SourceSyncService = sourceSyncService.get()
  def setSourceSyncService(service: SourceSyncService): Unit = sourceSyncService.set(service)

  def getRepositoryService: RepositoryService = repositoryInstance.get

  def setRepositoryService(service: RepositoryService): Unit = repositoryInstance.set(service)

  def getGitOpsService: GitOpsService = gitOpsServiceInstance.get

  def setGitOpsService(service: GitOpsService): Unit = gitOpsServiceInstance.set(service)

  def getSourceSyncStateService: SourceSyncStateService = sourceSyncStateService.get

  def setSourceSyncStateService(service: SourceSyncStateService): Unit = sourceSyncStateService.set(service)

  def getSourceCleanService: SourceCleanService = sourceCleanService.get

  def setSourceCleanService(service: SourceCleanService): Unit = sourceCleanService.set(service)

}

/**
 * Storing its arguments is the class's only job. Building a second instance would overwrite all
 * six references with that instance's arguments.
 */
@Component
@Autowired
class StitchServiceHolder(sourceSyncService: SourceSyncService,
                          sourceService: SourceService,
                          repositoryService: RepositoryService,
                          gitOpsService: GitOpsService,
                          sourceSyncStateService: SourceSyncStateService,
                          sourceCleanService: SourceCleanService) {
  // Each call writes its own reference, so during construction a reader on another thread may see
  // some services already set and others still null.
  StitchServiceHolder.setSourceSyncService(sourceSyncService)
  StitchServiceHolder.setRepositoryService(repositoryService)
  StitchServiceHolder.setSourceService(sourceService)
  StitchServiceHolder.setGitOpsService(gitOpsService)
  StitchServiceHolder.setSourceSyncStateService(sourceSyncStateService)
  StitchServiceHolder.setSourceCleanService(sourceCleanService)
}
