/*
 * Turns an AppRole model into a Spring Vault configuration. vaultEndpoint parses uriAddress.
 * clientAuthentication logs in with the given role and secret IDs, mount path and role name, and
 * sends the namespace as a request header.
 */
package com.torrotro.deployit.plugins.vault.hashicorp.auth.service

import java.net.URI

import com.torrotro.deployit.plugins.vault.hashicorp.auth.model.AppRole
import org.springframework.vault.authentication.{AppRoleAuthentication, AppRoleAuthenticationOptions, ClientAuthentication}
import org.springframework.vault.client.{RestTemplateBuilder, VaultEndpoint}
import org.springframework.vault.config.AbstractVaultConfiguration

class AppRoleAuthenticationService(var appRoleModel: AppRole) extends AbstractVaultConfiguration {

  override def vaultEndpoint(): VaultEndpoint = {
    // URI.create throws IllegalArgumentException for a malformed uriAddress.
    val uri = URI.create(appRoleModel.uriAddress)
    // Built from the full URI, so the scheme is kept and a missing port falls back to the scheme default.
    VaultEndpoint.from(uri)
  }

  override def clientAuthentication(): ClientAuthentication = {
    // A null nameSpace is sent as an empty X-Vault-Namespace header rather than being left out.
    // The login client builds its own endpoint from uriAddress instead of calling vaultEndpoint().
    new AppRoleAuthentication(AppRoleAuthenticationOptions.builder
      .roleId(AppRoleAuthenticationOptions.RoleId.provided(appRoleModel.roleId))
      .secretId(AppRoleAuthenticationOptions.SecretId.provided(appRoleModel.secretId))
      .path(appRoleModel.path)
      .appRole(appRoleModel.appRole)
      .build, RestTemplateBuilder.builder.defaultHeader("X-Vault-Namespace", if (appRoleModel.nameSpace != null) appRoleModel.nameSpace else "").endpoint(VaultEndpoint.from(URI.create(appRoleModel.uriAddress)))
      .build)
  }
}
