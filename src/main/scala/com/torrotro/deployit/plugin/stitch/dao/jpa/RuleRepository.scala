/*
 * Binds the shared specification repository to Rule, so Spring Data builds a bean whose queries
 * target the Rule entity.
 */
package com.torrotro.deployit.plugin.stitch.dao.jpa

import com.torrotro.deployit.plugin.stitch.dao.jpa.configuration.TransactionalStitchRepository
import com.torrotro.deployit.plugin.stitch.model.specification.Rule
import org.springframework.stereotype.Repository

@Repository
@TransactionalStitchRepository
trait RuleRepository extends JpaBaseSpecificationRepository[Rule]
