/*
 * Holds the worker's command-line settings, which args4j fills from the annotated fields, and
 * keeps one shared instance in the companion object for other code to read after parsing. Only
 * -master and -api are required; every other field except socketTimeout stays null when its flag
 * is omitted.
 */
package com.torrotro.deployit

import java.io.File
import java.net.URL

import org.kohsuke.args4j.{ Option => ArgsOption }
import org.kohsuke.args4j.spi.StringArrayOptionHandler

object WorkerLaunchOptions {
  /**
   * Null until setInstance runs, so getInstance returns null before then; a later call replaces
   * the earlier value.
   */
  private var instance: WorkerLaunchOptions = _
  def setInstance(launchOptions: WorkerLaunchOptions) = instance = launchOptions
  def getInstance = instance
}

class WorkerLaunchOptions {

  @ArgsOption(name = "-hostname", usage = "The hostname of this worker (must be resolvable by the master) (defaults to hostname of localhost)", metaVar = "NAME")
  var hostname: String = _

  @ArgsOption(name = "-port", usage = "The remoting port of this worker (default: 8180)")
  var port: java.lang.Integer = _

  /**
   * StringArrayOptionHandler lets one -master take several values, e.g. "-master a:8180 b:8180"
   * yields two elements.
   */
  @ArgsOption(name = "-master", usage = "The remoting endpoint of master (hostname:port) (e.g. master:8180)", required = true, metaVar = "NAME:PORT", handler = classOf[StringArrayOptionHandler])
  var masters: Array[String] = _

  @ArgsOption(name = "-api", usage = "The HTTP endpoint of the master as a url (e.g. https://master:4516)", required = true)
  var api: URL = _

  @ArgsOption(name = "-work", usage = "The work folder to use for this worker", metaVar = "FOLDER")
  var workDir: String = _

  @ArgsOption(name = "-config", usage = "Additional HOCON config file for the worker")
  var configFile: File = _

  @ArgsOption(name = "-name", usage = "The name of this worker to identify it in UI (defaults to hostname:port)", metaVar = "NAME")
  var name: String = _

  @ArgsOption(name = "-socketTimeout", usage = "The timeout (in ms) for execution of API call (default: 120000)", metaVar = "SOCKET_TIMEOUT")
  var socketTimeout: java.lang.Integer = 120000

}
