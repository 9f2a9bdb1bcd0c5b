package com.torrotro.deployit.task.archive.jcr

object EnvironmentId {
  val ENVIRONMENTS_ROOT = "Environments/"

  // Strips the root prefix and escapes slashes so the id fits in a single node name
  def encode(id: String): EnvironmentId = {
    val _id = if (id.startsWith(ENVIRONMENTS_ROOT)) {
      id.substring(ENVIRONMENTS_ROOT.length)
    } else id
    _id.replace("/", "$#")
  }

  /**
   * The prefix is added only when absent; for example, "Dev$#Web" becomes "Environments/Dev/Web".
   */
  def decode(id: String): EnvironmentId = id.replace("$#", "/") match {
    case s if !id.startsWith(ENVIRONMENTS_ROOT) => s"$ENVIRONMENTS_ROOT$s"
    case s => s
  }
}
