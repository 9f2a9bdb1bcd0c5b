package com.torrotro.deployit.hotstandby

import org.springframework.stereotype.Component
import org.springframework.beans.factory.annotation.Autowired
import javax.jcr.Repository
import org.apache.jackrabbit.core.ExtendedRepositoryImpl

@Component
class RepositorySyncer {
  /**
   * Null until Spring injects it; a wrong repository type fails only when sync's function runs.
   */
  @Autowired(required = false) var repository: Repository = _

  // The repository is read only when the returned function runs.
  def sync = () => repository.asInstanceOf[ExtendedRepositoryImpl].sync()

}
