/*
 * MacroProcessor repository whose extra finders and delete Spring Data derives from their method
 * names.
 */
package com.torrotro.deployit.plugin.stitch.dao.jpa.processor

import java.util.{UUID, List => JavaList}

import com.torrotro.deployit.plugin.stitch.dao.jpa.configuration.TransactionalStitchRepository
import com.torrotro.deployit.plugin.stitch.model.processor.MacroProcessor
import com.torrotro.deployit.plugin.stitch.model.specification.Macro
import org.springframework.stereotype.Repository

@Repository
@TransactionalStitchRepository
trait MacroProcessorRepository extends JpaBaseProcessorRepository[MacroProcessor] {
  /**
   * Matches processors whose macro is in the given list of Macro entities.
   */
  def findAllByMacroIn(macroIds: JavaList[Macro]): JavaList[MacroProcessor]

  def findAllByMacroId(macroId: UUID): JavaList[MacroProcessor]

  def findAllByMacroName(name: String): JavaList[MacroProcessor]
  /**
   * The underscore makes Spring Data step into the macro property, so this filters on
   * macro.branchName together with sourceId.
   */
  def findByMacro_BranchNameAndSourceId(branchName: String, sourceId: Int): JavaList[MacroProcessor]
  def deleteByMacro_BranchNameAndSourceId(branchName: String, sourceId: Int): Unit
}
