package com.torrotro.deployit.plugin.stitch.dao.jpa

import com.torrotro.deployit.plugin.stitch.dao.jpa.configuration.TransactionalStitchRepository
import com.torrotro.deployit.plugin.stitch.model.Specification
import org.springframework.stereotype.Repository

/**
 * A repository for [[Specification]] of Stitch specifications stored in the DB.
 */
@Repository
@TransactionalStitchRepository
trait SpecificationRepository extends JpaBaseSpecificationRepository[Specification] {
}
