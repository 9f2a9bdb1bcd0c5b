/*
 * Declares the file extensions a provider handles and a lookup of format support by extension.
 */
package com.torrotro.deployit.plugin.service

trait FormatSupportProvider {

  val extensions: List[String]

  def getExtensionSupport(extension: String): PatchFormatSupport

}
