/*
 * Binds the shared specification repository to Macro, so Spring Data builds a bean whose queries
 * target the Macro entity.
 */
package com.torrotro.deployit.plugin.stitch.dao.jpa

import com.torrotro.deployit.plugin.stitch.dao.jpa.configuration.TransactionalStitchRepository
import com.torrotro.deployit.plugin.stitch.model.specification.Macro
import org.springframework.stereotype.Repository

@Repository
@TransactionalStitchRepository
trait MacroRepository extends JpaBaseSpecificationRepository[Macro]
