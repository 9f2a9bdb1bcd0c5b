/*
 * Holds four string settings. The no-argument apply leaves every field null.
 */
package com.torrotro.deployit.core.api.dto.settings

case class GeneralSettings(headerColor: String, instanceName: String, loginScreenMessage: String, logoFile: String)

object GeneralSettings {
  def apply(): GeneralSettings = new GeneralSettings(null, null, null, null)
}
