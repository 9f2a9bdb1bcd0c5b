/*
 * Describes a patch file format by the file extensions it accepts.
 */
package com.torrotro.deployit.plugin.support

trait PatchFormatSupport {
  def fileExtensions: List[String]
}
