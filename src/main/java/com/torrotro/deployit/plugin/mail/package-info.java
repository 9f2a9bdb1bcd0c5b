/**
 * The mail plugin's types take the mail prefix (mail.SmtpServer, as its icon is named).
 */
@Prefix("mail")
package com.torrotro.deployit.plugin.mail;

import com.torrotro.deployit.plugin.api.udm.Prefix;
