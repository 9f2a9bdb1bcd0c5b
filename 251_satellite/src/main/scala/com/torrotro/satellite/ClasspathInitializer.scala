/*
 * Prepares the runtime in a fixed order: it syncs extensions, initializes the plugin loader over
 * plugin and extension directories, then sets the default password encryption key.
 */
package com.torrotro.satellite

import java.io.File

import com.torrotro.deployit.util.{DeployitKeys, PasswordEncrypter}
import com.torrotro.plugin.Xlp
import com.torrotro.satellite.service.ExtensionsService

import scala.collection.convert.ImplicitConversions._

trait ClasspathInitializer {

  def initClasspath(): Unit = {
    ExtensionsService.syncExtensions()
    // The file paths are relative to the working directory, and hotfix/plugins is listed ahead of
    // plugins.
    Xlp.init("xldp", List(new File("hotfix/plugins"), new File("plugins")), List(new File("ext")))
    PasswordEncrypter.init(DeployitKeys.DEFAULT_PASSWORD_ENCRYPTION_KEY)
  }

}
