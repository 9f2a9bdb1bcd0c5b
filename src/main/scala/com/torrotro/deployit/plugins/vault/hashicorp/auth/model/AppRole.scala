/*
 * Mutable bean holding the Vault AppRole login settings: mount path, role name, role and secret
 * IDs, server address and namespace.
 */
package com.torrotro.deployit.plugins.vault.hashicorp.auth.model

import scala.beans.BeanProperty

class AppRole(
  @BeanProperty var path: String,
  @BeanProperty var appRole: String,
  @BeanProperty var roleId: String,
  @BeanProperty var secretId: String,
  @BeanProperty var uriAddress: String,
  @BeanProperty var nameSpace: String
)
