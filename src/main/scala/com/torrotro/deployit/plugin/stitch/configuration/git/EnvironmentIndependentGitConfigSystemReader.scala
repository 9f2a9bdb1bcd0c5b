/*
 * Gives JGit a SystemReader that passes hostname, environment, property, time, timezone and
 * JGit-config lookups to the reader held by the companion. It replaces both git config layers:
 * user settings come from the file getTempFile returns for configPath, and system settings are
 * always empty.
 */
package com.torrotro.deployit.plugin.stitch.configuration.git

import com.torrotro.deployit.plugin.stitch.configuration.git.EnvironmentIndependentGitConfigSystemReader.proxy
import com.torrotro.deployit.plugin.stitch.service.engine.util.FileUtil.getTempFile
import org.eclipse.jgit.lib.Config
import org.eclipse.jgit.storage.file.FileBasedConfig
import org.eclipse.jgit.util.{FS, SystemReader}

class EnvironmentIndependentGitConfigSystemReader(configPath: String) extends SystemReader {

  override def getHostname(): String = proxy.getHostname

  override def getenv(variable: String): String = proxy.getenv(variable)

  override def getProperty(key: String): String = proxy.getProperty(key)

  override def openUserConfig(parent: Config, fs: FS): FileBasedConfig = new FileBasedConfig(parent, getTempFile(configPath), fs)

  override def openSystemConfig(parent: Config, fs: FS): FileBasedConfig = getEmptyFileBasedConfig(parent, fs)

  override def getCurrentTime(): Long = proxy.getCurrentTime

  override def getTimezone(when: Long): Int = proxy.getTimezone(when)

  /**
   * This config has no backing file, load does nothing and isOutdated stays false, so JGit never
   * rereads it and lookups fall through to parent.
   */
  private def getEmptyFileBasedConfig(parent: Config, fs: FS) = new FileBasedConfig(parent, null, fs) {
    override def load(): Unit = {}

    override def isOutdated: Boolean = false
  }

  override def openJGitConfig(parent: Config, fs: FS): FileBasedConfig = proxy.openJGitConfig(parent, fs)
}

object EnvironmentIndependentGitConfigSystemReader {
  /**
   * Captured once, on first use of the companion; each forwarding override calls it.
   */
  private val proxy = SystemReader.getInstance()
}
