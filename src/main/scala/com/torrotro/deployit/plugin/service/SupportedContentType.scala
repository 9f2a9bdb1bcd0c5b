/*
 * Maps an exact lowercase extension to JSON or YAML, with "yml" and "yaml" both meaning YAML; any
 * other extension throws.
 */
package com.torrotro.deployit.plugin.service

sealed trait SupportedContentType

object SupportedContentType {
  def forExt(ext: String): SupportedContentType = ext match {
    case "yml" | "yaml" => Yaml
    case "json" => Json
    case _ => throw new RuntimeException("Wrong format")
  }
}

object Json extends SupportedContentType {
  override def toString(): String = "json"
}

object Yaml extends SupportedContentType {
  override def toString(): String = "yaml"
}
