package com.torrotro.deployit.task.archive.jcr

object ConfigurationId {
  val CONFIGURATION_ROOT = "Configuration/"

  // Strips the root prefix and escapes slashes so the id fits in a single node name
  def encode(id: String): ConfigurationId = {
    val _id = if (id.startsWith(CONFIGURATION_ROOT)) {
      id.substring(CONFIGURATION_ROOT.length)
    } else id
    _id.replace("/", "$#")
  }

  /**
   * The prefix is added only when absent; for example, "a$#b" becomes "Configuration/a/b".
   */
  def decode(id: String): ConfigurationId = id.replace("$#", "/") match {
    case s if !id.startsWith(CONFIGURATION_ROOT) => s"$CONFIGURATION_ROOT$s"
    case s => s
  }
}
