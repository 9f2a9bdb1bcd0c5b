/*
 * Spring Data repository for MacroParameter keyed by UUID; add stores a parameter through save and
 * returns the entity that save hands back.
 */
package com.torrotro.deployit.plugin.stitch.dao.jpa

import java.util.UUID

import com.torrotro.deployit.plugin.stitch.dao.MacroParameterRepository
import com.torrotro.deployit.plugin.stitch.model.parameter.MacroParameter
import org.springframework.data.jpa.repository.JpaRepository

trait JpaMacroParameterRepository extends MacroParameterRepository with JpaRepository[MacroParameter, UUID] {
  override def add(parameter: MacroParameter): MacroParameter = save(parameter)
}
