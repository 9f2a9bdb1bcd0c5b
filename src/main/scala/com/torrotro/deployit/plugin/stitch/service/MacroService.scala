/*
 * Declares macro lookups: a paged list filtered by optional namespace and name pattern, one macro
 * with its content by id, the macro behind a stitch processor, and the processors and external
 * files of a macro.
 */
package com.torrotro.deployit.plugin.stitch.service

import java.util.UUID

import com.torrotro.deployit.core.rest.view.{ExternalFilesView, MacroListItemView, MacroWithContentView, PageableView}
import com.torrotro.deployit.engine.api.dto.{Ordering, Paging}
import com.torrotro.deployit.plugin.stitch.model.specification.Macro
import com.torrotro.deployit.plugin.stitch.model.{Processor, StitchProcessor}

trait MacroService {

  /**
   * Both filters are optional, and the paging and ordering arguments shape the returned page.
   */
  def list(namespaceId: Option[UUID], namePattern: Option[String], paging: Paging, order: Ordering): PageableView[MacroListItemView]

  def findOne(id: UUID): MacroWithContentView

  def getMacro(stitchProcessor: StitchProcessor): Macro

  def getMacroProcessors(id: UUID): List[Processor]

  def getMacroExternalFilesList(id: UUID): List[ExternalFilesView]
}
