/*
 * Repository over the Processor base type with only inherited operations; Spring Data supplies its
 * implementation at runtime.
 */
package com.torrotro.deployit.plugin.stitch.dao.jpa.processor

import com.torrotro.deployit.plugin.stitch.dao.jpa.configuration.TransactionalStitchRepository
import com.torrotro.deployit.plugin.stitch.model.Processor
import org.springframework.stereotype.Repository

@Repository
@TransactionalStitchRepository
trait ProcessorRepository extends JpaBaseProcessorRepository[Processor]
