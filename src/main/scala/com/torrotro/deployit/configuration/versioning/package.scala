/*
 * Holds the default configuration path whitelist and key blacklist, where the blacklist combines
 * fixed entries with logger keys generated for each listed namespace.
 */
package com.torrotro.deployit.configuration

package object versioning {
  val defaultWhitelistedPaths: Seq[String] = Seq("xl")

  val defaultBlacklistedConfigurationKeys: Set[String] = Set(
    "xl.cluster.",
    "xl.task.recovery-dir",
    "xl.server.",
    "xl.worker.",
    "xl.jmx."
  ) ++
    loggerExclusions(
      "xl.scheduler.system.akka",
      "xl.system.akka",
      "xl.task.system.akka",
      "xl.planner.system.akka",
      "akka"
    )

  /**
   * For example, "akka" gives "akka.loggers" and "akka.loglevel"; toSet drops duplicates when a
   * namespace repeats.
   */
  private def loggerExclusions(namespaces: String*): Set[String] = {
    namespaces.flatMap { namespace =>
      Set(
        s"$namespace.loggers",
        s"$namespace.loglevel"
      )
    }.toSet
  }
}
