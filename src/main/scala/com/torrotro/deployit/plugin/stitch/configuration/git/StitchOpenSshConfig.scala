/*
 * Builds a JSch OpenSshConfig rooted at configRoot that reads configRoot/.ssh/config, the layout
 * that writeTempConfig creates.
 */
package com.torrotro.deployit.plugin.stitch.configuration.git

import org.eclipse.jgit.transport.ssh.jsch.OpenSshConfig
import org.springframework.util.ReflectionUtils

import java.io.File

object StitchOpenSshConfig {

  def get(configRoot: File): OpenSshConfig = {
    val sshConfig = new File(new File(configRoot, ".ssh"), "config")
    ReflectionUtils.accessibleConstructor(classOf[OpenSshConfig], classOf[java.io.File], classOf[java.io.File]).newInstance(configRoot, sshConfig)
  }

}
