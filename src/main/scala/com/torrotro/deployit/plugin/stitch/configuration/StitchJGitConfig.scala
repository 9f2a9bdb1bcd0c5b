/*
 * Sets up process-wide JGit state when Spring creates this bean. It replaces JGit's global
 * SystemReader with one built on the bundled git config path, then bootstraps OpenSSH config from
 * its path.
 */
package com.torrotro.deployit.plugin.stitch.configuration

import com.torrotro.deployit.plugin.stitch.configuration.git.{EnvironmentIndependentGitConfigSystemReader, OpenSSHConfigBootstrapper}
import org.eclipse.jgit.util.SystemReader
import org.springframework.stereotype.Component

object StitchJGitConfig {
  final val DefaultGitConfigPath = "/jgit/.gitconfig"
  final val DefaultOpenSshConfigPath = "/jgit/.ssh/config"
  final val DefaultOpenSShKnownHostPath = "/jgit/.ssh/known_hosts"
}

@Component
class StitchJGitConfig {

  import StitchJGitConfig._

  SystemReader.setInstance(new EnvironmentIndependentGitConfigSystemReader(DefaultGitConfigPath))
  OpenSSHConfigBootstrapper.bootstrap(DefaultOpenSshConfigPath)
}
