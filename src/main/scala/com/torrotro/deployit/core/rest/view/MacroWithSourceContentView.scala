/*
 * Builds a REST view of a macro that keeps its numeric source id and wraps the macro's content
 * snippet in a ContentView.
 */
package com.torrotro.deployit.core.rest.view

import java.util.UUID

import com.torrotro.deployit.plugin.stitch.model.specification.Macro

import scala.language.implicitConversions

case class MacroWithSourceContentView(id: UUID, name: String, sourceId: Int, description: Option[String], content: ContentView)

object MacroWithSourceContentView {
  /**
   * Because it is implicit, a Macro converts wherever this view is expected: the snippet's file
   * name becomes originalPath, its file content becomes data, and its bounds are copied unchanged.
   */
  implicit def macro2MacroWithContentView(`macro`: Macro): MacroWithSourceContentView =
    new MacroWithSourceContentView(
      id = `macro`.id,
      name = `macro`.name,
      sourceId = `macro`.sourceId,
      description = `macro`.description,
      content = new ContentView(
        originalPath = `macro`.contentSnippet.content.fileName,
        data = `macro`.contentSnippet.content.fileContent,
        snippetStart = `macro`.contentSnippet.snippetStart,
        snippetEnd = `macro`.contentSnippet.snippetEnd)
    )

}
