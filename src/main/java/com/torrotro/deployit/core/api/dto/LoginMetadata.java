/*
 * Bundles a username, a list of login providers, a ViewAs value and a read-only-admin flag into
 * one value object whose fields the setters can still change.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.List;

/**
 * With no no-argument constructor, each instance starts from the four-argument constructor, and
 * final rules out subclasses.
 */
public final class LoginMetadata {

  private String username;

  private List<LoginProvider> loginProviders;

  private ViewAs viewAs;

  /**
   * Because the getter is isReadOnlyAdmin and the setter is setReadOnlyAdmin, bean-based tools see
   * this property as readOnlyAdmin.
   */
  private boolean isReadOnlyAdmin;

  public LoginMetadata(String username, List<LoginProvider> loginProviders, ViewAs viewAs, boolean isReadOnlyAdmin) {
    this.username = username;
    // Stores the caller's list itself rather than a copy.
    this.loginProviders = loginProviders;
    this.viewAs = viewAs;
    this.isReadOnlyAdmin = isReadOnlyAdmin;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public List<LoginProvider> getLoginProviders() {
    return loginProviders;
  }

  public void setLoginProviders(List<LoginProvider> loginProviders) {
    this.loginProviders = loginProviders;
  }

  public ViewAs getViewAs() {
    return viewAs;
  }

  public void setViewAs(ViewAs viewAs) {
    this.viewAs = viewAs;
  }

  public boolean isReadOnlyAdmin() {
    return isReadOnlyAdmin;
  }

  public void setReadOnlyAdmin(boolean readOnlyAdmin) {
    isReadOnlyAdmin = readOnlyAdmin;
  }
}
