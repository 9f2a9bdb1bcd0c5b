/*
 * Answers JSch authentication prompts from fixed GitUserCredentials without asking anyone.
 */
package com.torrotro.deployit.plugin.stitch.configuration.git

import com.jcraft.jsch.UserInfo
import com.torrotro.deployit.plugin.stitch.service.engine.util.StringUtil.isNotNil

class StitchSessionUserInfo(credentials: GitUserCredentials) extends UserInfo {
  override def getPassphrase(): String = credentials.passphrase

  override def getPassword(): String = credentials.password

  /**
   * Agrees to the prompt only when isNotNil accepts the password, so that JSch then reads
   * getPassword.
   */
  override def promptPassword(message: String): Boolean = isNotNil(credentials.password)

  override def promptPassphrase(message: String): Boolean = isNotNil(credentials.passphrase)

  /**
   * Every yes/no question, such as accepting an unknown host key, is answered no.
   */
  override def promptYesNo(message: String): Boolean = false

  override def showMessage(message: String): Unit = {}
}
