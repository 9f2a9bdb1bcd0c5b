/*
 * Read-only queries about one host: the environments that include it and the applications deployed
 * to it, each a single call to a repository. Each list method has a matching count, so a page of
 * results can be shown with its total.
 */
package com.torrotro.deployit.repository

import com.torrotro.deployit.engine.api.dto.{ConfigurationItemId, DeploymentInfo, Ordering, Paging}
import com.torrotro.deployit.repository.sql.{EnvironmentRepository, SqlDeployedApplicationsRepository}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class SqlHostService @Autowired() (private[this] val environmentRepository: EnvironmentRepository,
                                   private[this] val deployedApplicationsRepository: SqlDeployedApplicationsRepository){

  def listEnvironments(hostId: String, pattern: String, paging: Paging, order: Ordering): java.util.List[DeploymentInfo] = {
    // Option turns a null pattern into None, so the repository gets no filter instead of null.
    environmentRepository.listEnvironmentsByHost(hostId, Option(pattern), paging, order)
  }

  def countEnvironments(hostId: String, pattern: String): Long = {
    environmentRepository.count(hostId, Option(pattern))
  }

  def findDeployedApplications(hostId: String, pattern: String, paging: Paging, order: Ordering): List[ConfigurationItemId] = {
    deployedApplicationsRepository.findByHost(hostId, pattern, paging, order)
  }

  def countDeployedApplications(hostId: String, deployedAppName: String): Int = {
    deployedApplicationsRepository.countByHost(hostId, deployedAppName)
  }
}
