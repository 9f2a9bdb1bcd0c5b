/*
 * Declares an embedded deployable whose parent property, flagged as containment, holds a
 * DummyFileArtifact, with plain accessors.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseEmbeddedDeployable;

public class DummyEmbeddedDeployable extends BaseEmbeddedDeployable {
  @Property(asContainment = true)
  DummyFileArtifact parent;

  public DummyFileArtifact getParent() {
    return parent;
  }

  public void setParent(DummyFileArtifact parent) {
    this.parent = parent;
  }
}
