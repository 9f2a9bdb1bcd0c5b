/*
 * Binds the same resolver base to SmtpServer with the arguments "mail.SmtpServer" and
 * "defaultSmtpServer", adding no members of its own.
 */
package com.torrotro.deployit.plugin.mail.defaults

import com.torrotro.deployit.core.defaults.DefaultNamedEntityResolver
import com.torrotro.deployit.plugin.mail.SmtpServer

class DefaultSmtpServerResolver extends DefaultNamedEntityResolver[SmtpServer]("mail.SmtpServer", "defaultSmtpServer")
