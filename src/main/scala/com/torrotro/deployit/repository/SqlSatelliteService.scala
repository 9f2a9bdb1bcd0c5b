/*
 * Host queries for one satellite: each method reads the current authentication and resolves it to
 * principals before calling the satellite repository. listHosts pairs with countHosts so a caller
 * can page through results and show a total.
 */
package com.torrotro.deployit.repository

import com.torrotro.deployit.engine.api.dto.{ConfigurationItemId, Ordering, Paging}
import com.torrotro.deployit.repository.sql.SatelliteRepository
import com.torrotro.deployit.security.Permissions
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class SqlSatelliteService(@Autowired val satelliteRepository: SatelliteRepository) {
  /**
   * When name is omitted it defaults to an empty string, which is passed to the repository
   * unchanged.
   */
  def countHosts(id: String, name: String = ""): Int = {
    val auth = Permissions.getAuthentication
    Permissions.authenticationToPrincipals(auth)
    satelliteRepository.countHosts(id, name)
  }

  def listHosts(id: String, name: String, paging: Paging, order: Ordering): java.util.List[ConfigurationItemId] = {
    val auth = Permissions.getAuthentication
    Permissions.authenticationToPrincipals(auth)
    satelliteRepository.listHosts(id, name, paging, order)
  }

}
