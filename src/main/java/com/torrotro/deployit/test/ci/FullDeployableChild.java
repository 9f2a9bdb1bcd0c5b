/*
 * Extends FullDeployable with a boolean field that carries no @Property annotation, read and
 * written through isBoolProperty and setBoolProperty.
 */
package com.torrotro.deployit.test.ci;

public class FullDeployableChild extends FullDeployable {
  private boolean boolProperty;

  public boolean isBoolProperty() {
    return boolProperty;
  }

  public void setBoolProperty(
          boolean boolProperty) {
    this.boolProperty = boolProperty;
  }
}
