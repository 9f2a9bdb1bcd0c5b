/*
 * Read-only queries about one environment, each a single call to a repository: deployed
 * applications go to the deployed-applications repository and hosts to the host repository. Each
 * find method has a matching count method that takes the same environment id and pattern, so a
 * caller can show one page of results together with the total number of matches.
 */
package com.torrotro.deployit.repository

import com.torrotro.deployit.engine.api.dto.{ConfigurationItemId, Ordering, Paging}
import com.torrotro.deployit.repository.sql.{EnvironmentRepository, SqlDeployedApplicationsRepository, SqlHostRepository}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import com.torrotro.deployit.engine.api.dto.DeploymentInfo

@Component
class SqlEnvironmentService(@Autowired val environmentRepository: EnvironmentRepository,
                            @Autowired val deployedApplicationsRepository: SqlDeployedApplicationsRepository,
                            @Autowired val hostRepository: SqlHostRepository) {

  def findDeployedApplications(envId: String, pattern: String, paging: Paging, order: Ordering): List[ConfigurationItemId] = {
    deployedApplicationsRepository.findByEnvironment(envId, pattern, paging, order)
  }

  def countDeployedApplications(envId: String, pattern: String): Int = {
    deployedApplicationsRepository.countByEnvironment(envId, pattern)
  }

  /**
   * Hosts come back as DeploymentInfo records, not as plain ids, and the pattern is passed to the
   * repository as given.
   */
  def findHosts(envId: String, pattern: String, paging: Paging, order: Ordering): List[DeploymentInfo] = {
    hostRepository.findByEnvironment(envId, pattern, paging, order)
  }

  def countHosts(envId: String, pattern: String): Int = {
    hostRepository.countByEnvironment(envId, pattern)
  }
}
