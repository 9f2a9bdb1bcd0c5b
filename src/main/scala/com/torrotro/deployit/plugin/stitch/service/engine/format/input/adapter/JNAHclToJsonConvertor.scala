/*
 * Chooses an hcl2json native binary from the classpath resources by matching the lowercased
 * os.name, extracts it to a file, and loads it through JNA as GoHclLibrary.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.format.input.adapter

import com.sun.jna.{Library, Native}

object JNAHclToJsonConvertor {

  val os: String = System.getProperty("os.name").toLowerCase

  var libPath: String = ""
  if (os.contains("mac os")) {
    libPath = "/hcl2json/darwin-amd64/hcl2json"
  }
  else if (os.contains("windows")) {
    libPath = "/hcl2json/windows-amd64/hcl2json"
  }
  else {
    libPath = "/hcl2json/linux-amd64/hcl2json"
  }

  var GO_HCL_LIBRARY: GoHclLibrary = Native.load(Native.extractFromResourcePath(libPath).getAbsolutePath, classOf[GoHclLibrary])
}

trait GoHclLibrary extends Library {
  def ConvertToJson(input: String, fileName: String): String
}
