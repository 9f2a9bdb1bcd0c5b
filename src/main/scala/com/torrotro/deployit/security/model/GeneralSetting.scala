/*
 * Groups the header colour, instance name and logo file settings; the empty form leaves each one
 * null.
 */
package com.torrotro.deployit.security.model

case class GeneralSetting(headerColor: String, instanceName: String, logoFile: String)

object GeneralSetting {
  def apply(): GeneralSetting = new GeneralSetting(null, null, null)
}
