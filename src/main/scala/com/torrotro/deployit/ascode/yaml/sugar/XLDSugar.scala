package com.torrotro.deployit.ascode.yaml.sugar

/** The short forms of a definition: per kind, the directory its top-level CIs are named under (a name without `/`). */
object XLDSugar {
  def defaultConfig(): Map[String, String] = List("Applications", "Environments", "Infrastructure", "Configuration").map(k => k -> k).toMap
}
