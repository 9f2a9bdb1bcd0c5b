/*
 * Indexes every injected PatchFormatSupport bean by each file extension it declares, so callers
 * can list the known extensions and fetch the handler for one.
 */
package com.torrotro.deployit.plugin.service

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

import scala.jdk.CollectionConverters._

@Service
class BeanBasedFormatSupportProvider @Autowired() (patchFormatSupport: java.util.List[PatchFormatSupport]) extends FormatSupportProvider {

  private val fileExtensionToSupport: Map[String, PatchFormatSupport] =
    // If two beans declare the same extension, toMap keeps the later one.
    patchFormatSupport.asScala.flatMap(support => support.fileExtensions.map(_ -> support)).toMap

  override val extensions: List[String] = fileExtensionToSupport.keys.toList

  def getExtensionSupport(extension: String): PatchFormatSupport =
    fileExtensionToSupport.getOrElse(extension, throw new UnsupportedFileTypeException("Wrong format"))

}
