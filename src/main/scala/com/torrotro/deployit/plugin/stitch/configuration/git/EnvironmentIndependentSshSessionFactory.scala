/*
 * Builds the JSch instance JGit uses for SSH, loading SSH config and known hosts from configRoot
 * and a private-key identity from the stored Git credentials. Each session gets a
 * StitchSessionUserInfo built from the same credentials.
 */
package com.torrotro.deployit.plugin.stitch.configuration.git

import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import com.torrotro.deployit.plugin.stitch.service.engine.util.StringUtil
import org.eclipse.jgit.transport.ssh.jsch.JschConfigSessionFactory
import org.eclipse.jgit.transport.ssh.jsch.OpenSshConfig.Host
import org.eclipse.jgit.util.FS

import java.io.File
import java.io.FileInputStream
import scala.util.Try
import scala.util.Using

/**
 * JGit configuration with deploy.it git credentials management
 */
class EnvironmentIndependentSshSessionFactory(val credentials: GitUserCredentials, val configRoot: File)
    extends JschConfigSessionFactory {
  private final val knownHostsPath = ".ssh/known_hosts"

  override def configure(hc: Host, session: Session): Unit = {
    session.setUserInfo(new StitchSessionUserInfo(credentials))
  }

  override def getJSch(hc: Host, fs: FS): JSch = {
    val jsch = new JSch

    // JSch.setConfig is static, so pointing ssh-rsa and ssh-dss at the rsa and dss signature
    // classes applies process-wide, on every call.
    JSch.setConfig("ssh-rsa", JSch.getConfig("signature.rsa"));
    JSch.setConfig("ssh-dss", JSch.getConfig("signature.dss"));

    jsch.setConfigRepository(StitchOpenSshConfig.get(configRoot))
    knownHost(jsch, configRoot)
    identities(jsch, credentials)
    jsch
  }

  private def knownHost(sch: JSch, configRoot: File): Unit = {
    // If configRoot/.ssh/known_hosts is missing or unreadable, getJSch throws
    // IllegalStateException.
    val knownHosts = new File(configRoot, knownHostsPath)
    Using(new FileInputStream(knownHosts)) { in =>
      sch.setKnownHosts(in)
    }.getOrElse(throw new IllegalStateException(s"Cannot read for known host $knownHosts"))
  }

  private def identities(sch: JSch, credentials: GitUserCredentials): Unit = {
    if (!StringUtil.isNotNil(credentials.privateKey))
      return;
    val keyBytes = getBytes(credentials.privateKey)
    val passphraseBytes = getBytes(credentials.passphrase)
    // The identity name joins username and label, so deploy and main give deploy_main; no public
    // key is passed.
    sch.addIdentity(Seq(credentials.username, credentials.label).mkString("_"), keyBytes, null, passphraseBytes)
  }

  private def getBytes(value: String): Array[Byte] = {
    // Falls back to the platform default charset if UTF-8 encoding fails.
    Try(value.getBytes("UTF-8")).getOrElse(value.getBytes)
  }
}
