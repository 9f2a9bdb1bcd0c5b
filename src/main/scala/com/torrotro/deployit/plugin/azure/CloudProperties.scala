/*
 * Lists cloud property names; the first seven match the attribute names AzureHelper reads.
 */
package com.torrotro.deployit.plugin.azure

object CloudProperties extends Enumeration {
  type CloudProperty = Value

  val  authMethod,
  clientId,
  tenantId,
  subscriptionId,
  clientKey,
  userName,
  userPassword,
  proxyProtocol,
  proxyHost,
  proxyPort,
  proxyUser,
  proxyPassword = Value
}
