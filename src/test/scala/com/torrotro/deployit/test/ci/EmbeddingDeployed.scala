package com.torrotro.deployit.test.ci

import scala.annotation.meta.field

import com.torrotro.deployit.plugin.api.udm.Property
import com.torrotro.deployit.plugin.api.udm.base.{BaseDeployable, BaseDeployed, BaseEmbeddedDeployable, BaseEmbeddedDeployed}
import com.torrotro.deployit.plugin.test.v3.DummyJeeServer

/** Test types of a deployable with embedded parts, and of its deployed with embedded deployeds of them. */
class EmbeddingDeployable extends BaseDeployable {
  @(Property @field)(asContainment = true, required = false) var parts: java.util.Set[Part] = new java.util.HashSet
}

class Part extends BaseEmbeddedDeployable

class EmbeddingDeployed extends BaseDeployed[EmbeddingDeployable, DummyJeeServer] {
  @(Property @field)(asContainment = true, required = false) var parts: java.util.Set[DeployedPart] = new java.util.HashSet
}

class DeployedPart extends BaseEmbeddedDeployed[Part, EmbeddingDeployed]
