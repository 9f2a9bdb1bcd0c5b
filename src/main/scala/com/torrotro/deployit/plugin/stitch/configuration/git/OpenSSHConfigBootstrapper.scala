package com.torrotro.deployit.plugin.stitch.configuration.git

import java.io.FileWriter
import java.nio.charset.Charset
import java.nio.file.{Files, Path}

import com.torrotro.deployit.plugin.stitch.configuration.StitchJGitConfig
import org.apache.commons.io.{FileUtils, IOUtils}
import org.eclipse.jgit.transport.SshSessionFactory
import org.eclipse.jgit.transport.ssh.jsch.JschConfigSessionFactory
import org.eclipse.jgit.transport.ssh.jsch.OpenSshConfig
import org.springframework.util.ReflectionUtils

import scala.util.Using

object OpenSSHConfigBootstrapper{

  def bootstrap(configPath: String) = {
    val tempFolder = Files.createTempDirectory("stitch")
    val tempConfig = Files.createTempFile(tempFolder, "ssh", "config")
    // The Try returned by Using.Manager is unwrapped, so a copy error is rethrown before the config
    // is installed; a config path that names no resource (null, refused by use) leaves the file empty.
    Using.Manager { use =>
      val sourceSSHConfig = use(getClass.getResourceAsStream(configPath))
      val destSSHConfig = use(new FileWriter(tempConfig.toFile))
      IOUtils.copy(sourceSSHConfig, destSSHConfig, Charset.defaultCharset())
    }.recover { case _: NullPointerException => }.get
    // replace the private config of the default session factory with one read from the temp copy
    val configField = ReflectionUtils.findField(classOf[JschConfigSessionFactory], "config")
    val configInstance = ReflectionUtils.accessibleConstructor(classOf[OpenSshConfig], classOf[java.io.File], classOf[java.io.File]).newInstance(tempFolder.toFile, tempConfig.toFile)
    ReflectionUtils.makeAccessible(configField)
    // Replaces the config on the process-wide factory, affecting every later session; the current
    // instance must be a JschConfigSessionFactory or this fails.
    ReflectionUtils.setField(configField, SshSessionFactory.getInstance(), configInstance)
  }

  /**
   * Lays out tempFolder/.ssh/config and known_hosts so the returned folder can act as a home
   * directory; callers release it with deleteTempConfig.
   */
  def writeTempConfig(sshConfigPath: String, knownHostsPath: String): Path = {
    val tempFolder = Files.createTempDirectory("stitch")
    val sshFolder = Files.createDirectory(tempFolder.resolve(".ssh"))
    val sshConfig = Files.createFile(sshFolder.resolve("config"))
    val knownHosts = Files.createFile(sshFolder.resolve("known_hosts"))
    Using.Manager { use =>
      val sourceSshConfig = use(getClass.getResourceAsStream(sshConfigPath))
      val sourceKnownHost = use(getClass.getResourceAsStream(knownHostsPath))
      val destSshConfig = use(new FileWriter(sshConfig.toFile))
      val destKnownHost = use(new FileWriter(knownHosts.toFile))
      IOUtils.copy(sourceSshConfig, destSshConfig, Charset.defaultCharset())
      IOUtils.copy(sourceKnownHost, destKnownHost, Charset.defaultCharset())
    }.recover { case _: NullPointerException => }.get // a missing resource leaves both files empty
    tempFolder
  }

  def writeTempConfigWithDefaults(): Path = {
    writeTempConfig(StitchJGitConfig.DefaultOpenSshConfigPath,StitchJGitConfig.DefaultOpenSShKnownHostPath)
  }

  /**
   * Deletes the whole tree and ignores any failure.
   */
  def deleteTempConfig(path: Path): Unit = FileUtils.deleteQuietly(path.toFile)
}
