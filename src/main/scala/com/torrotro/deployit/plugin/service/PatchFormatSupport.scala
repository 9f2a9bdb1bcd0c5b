/*
 * Declares the per-format operations used elsewhere: parsing strings into nodes, resolving paths,
 * applying patches and locating content by line.
 */
package com.torrotro.deployit.plugin.service

import java.io.InputStream

import com.torrotro.deployit.plugin.service.json.JsonSnippetService.Snippet
import com.torrotro.json_patch.JsonActivators.ActivatorCondition

trait PatchFormatSupport {
  val fileExtensions: List[String]
  /**
   * Keyed by condition name; DefaultValidationService rejects any activator whose cond is not a
   * key here.
   */
  val activatorConditions: Map[String, ActivatorCondition]

  def retrieveByPath(path: String, node: Any): Any
  def getSnippet(content:InputStream, line:Int):Snippet
  def getPathLine(content:InputStream, path:String):Int
  def splitDocumentIntoSections(content: InputStream): List[String]
  def prettify(data: String): String
  def applyPatch(patch: String, source: String): String
  def parseStringValue(value: String): Any
}
