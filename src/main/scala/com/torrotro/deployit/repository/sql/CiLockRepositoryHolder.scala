/*
 * Publishes the Spring-managed lock repository through a static reference so that code outside the
 * container can fetch it.
 */
package com.torrotro.deployit.repository.sql

import java.util.concurrent.atomic.AtomicReference

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class CiLockRepositoryHolder(@Autowired ciLockRepository: CiLockRepository) {

  // Each construction of the bean overwrites the shared reference.
  CiLockRepositoryHolder.CiLockRepository.set(ciLockRepository)
}

object CiLockRepositoryHolder {
  /**
   * This stays null until the Spring component has been constructed.
   */
  private val CiLockRepository: AtomicReference[CiLockRepository] = new AtomicReference[CiLockRepository]()

  def getCiLockRepository: CiLockRepository = CiLockRepository.get()
}
