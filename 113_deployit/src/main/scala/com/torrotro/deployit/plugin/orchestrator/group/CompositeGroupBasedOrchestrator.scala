/*
 * Defines orchestrators that group deployment deltas by an optional integer group number and
 * combine one interleaved orchestration per group into a composite. The base trait declares three
 * members: a factory that merges a description and child orchestrations, a label for the grouping
 * property, and a lookup of a delta's group. SequentialOrchestrator and ParallelOrchestrator fix
 * the factory to serial or parallel composition. Each concrete class then chooses a label and the
 * matching DeltaUtils accessor for Group, SubGroup or SubSubGroup.
 */
package com.torrotro.deployit.plugin.orchestrator.group

import com.torrotro.deployit.plugin.api.deployment.specification.Delta
import com.torrotro.deployit.engine.spi.orchestration.{ Orchestrator, _ }
import com.torrotro.deployit.plugin.orchestrator.DeltaUtils
import com.torrotro.deployit.plugin.orchestrator.group.CompositeGroupBasedOrchestrator.CreateCompositeOrchestration

private[group] trait CompositeGroupBasedOrchestrator extends Orchestrator {
  /**
   * Option because a delta may yield no group number at all.
   */
  type GroupType = Option[Int]

  /**
   * Takes a description string and the per-group interleaved orchestrations, and returns the
   * combined composite.
   */
  private[orchestrator] def compositeOrchestration: CreateCompositeOrchestration
  /**
   * Names the grouping property; sequential and parallel variants of the same level use the same
   * label.
   */
  private[orchestrator] val groupType: String
  /**
   * Group number of one delta, taken from the property this orchestrator groups by.
   */
  private[orchestrator] def deploymentGroup(d: Delta): GroupType

}

private[group] object CompositeGroupBasedOrchestrator {
  /**
   * Kept as a plain function type so each subtrait can supply its factory as a lambda.
   */
  type CreateCompositeOrchestration = (String, Seq[InterleavedOrchestration]) => CompositeOrchestration
}

trait SequentialOrchestrator extends CompositeGroupBasedOrchestrator {
  import com.torrotro.deployit.engine.spi.orchestration.Orchestrations

  /**
   * Expands the sequence as varargs, so the Seq order is the order of the serial children.
   */
  override private[orchestrator] def compositeOrchestration: CreateCompositeOrchestration =
    (d, o) => Orchestrations.serial(d, o: _*)
}

trait ParallelOrchestrator extends CompositeGroupBasedOrchestrator {
  import com.torrotro.deployit.engine.spi.orchestration.Orchestrations

  /**
   * Same shape as the serial factory, but the children are combined in parallel.
   */
  override private[orchestrator] def compositeOrchestration: CreateCompositeOrchestration =
    (d, o) => Orchestrations.parallel(d, o: _*)
}

/**
 * The metadata name is the key under which this orchestrator can be selected.
 */
@Orchestrator.Metadata(name = "sequential-by-deployment-group", description = "Enforce a sequential deployment order based on the deployment group property")
class SequentialGroupBasedOrchestrator extends SequentialOrchestrator {
  override private[orchestrator] val groupType: String = "Group"
  override private[orchestrator] def deploymentGroup(d: Delta): GroupType = DeltaUtils(d).deploymentGroup
}

@Orchestrator.Metadata(name = "parallel-by-deployment-group", description = "Enforce a parallel deployment order based on the deployment group property")
class ParallelGroupBasedOrchestrator extends ParallelOrchestrator {
  override private[orchestrator] val groupType: String = "Group"
  override private[orchestrator] def deploymentGroup(d: Delta): GroupType = DeltaUtils(d).deploymentGroup
}

@Orchestrator.Metadata(name = "sequential-by-deployment-sub-group", description = "Enforce a sequential deployment order based on the deployment SubGroup property")
class SequentialSubGroupBasedOrchestrator extends SequentialOrchestrator {
  override private[orchestrator] val groupType: String = "SubGroup"
  override private[orchestrator] def deploymentGroup(d: Delta): GroupType = DeltaUtils(d).deploymentSubGroup
}

@Orchestrator.Metadata(name = "parallel-by-deployment-sub-group", description = "Enforce a parallel deployment order based on the deployment SubGroup")
class ParallelSubGroupBasedOrchestrator extends ParallelOrchestrator {
  override private[orchestrator] val groupType: String = "SubGroup"
  override private[orchestrator] def deploymentGroup(d: Delta): GroupType = DeltaUtils(d).deploymentSubGroup
}

/**
 * The innermost grouping level, read through deploymentSubSubGroup.
 */
@Orchestrator.Metadata(name = "sequential-by-deployment-sub-sub-group", description = "Enforce a sequential deployment order based on the deployment SubSubGroup property")
class SequentialSubSubGroupBasedOrchestrator extends SequentialOrchestrator {
  override private[orchestrator] val groupType: String = "SubSubGroup"
  override private[orchestrator] def deploymentGroup(d: Delta): GroupType = DeltaUtils(d).deploymentSubSubGroup
}

@Orchestrator.Metadata(name = "parallel-by-deployment-sub-sub-group", description = "Enforce a parallel deployment order based on the deployment SubSubGroup property")
class ParallelSubSubGroupBasedOrchestrator extends ParallelOrchestrator {
  override private[orchestrator] val groupType: String = "SubSubGroup"
  override private[orchestrator] def deploymentGroup(d: Delta): GroupType = DeltaUtils(d).deploymentSubSubGroup
}
