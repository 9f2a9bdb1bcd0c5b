/*
 * Jackson mix-ins that control how archived tasks, phases, blocks and steps are written to and
 * read from JSON. Each mix-in only adds annotations: derived properties to skip, constructor
 * parameters bound to JSON fields, a concrete class to deserialize into, or the type to serialize
 * as. They take effect only after an ObjectMapper registers them against their target types.
 */
package com.torrotro.deployit.task.archive

import com.fasterxml.jackson.annotation.{JsonSubTypes, _}
import com.fasterxml.jackson.databind.annotation.{JsonDeserialize, JsonSerialize}
import com.torrotro.deployit.engine._
import com.torrotro.deployit.engine.api.execution._
import com.torrotro.deployit.engine.tasker._

// Mixins for JSON serialization/deserialization

@JsonIgnoreProperties(Array("phasesState", "stepsWithPaths", "blocks", "stepList"))
@JsonCreator
abstract class ArchivedPhaseContainerMixin(@JsonProperty("phases") phases: java.util.List[ArchivedPhase]) extends ArchivedPhaseContainer(phases)

/**
 * Binds the JSON "block" property to the constructor's underlying block. The "underlyingBlock"
 * getter is ignored, so the block is not written twice.
 */
@JsonIgnoreProperties(Array("stepsWithPaths", "stepList", "underlyingBlock"))
@JsonCreator
abstract class ArchivedPhaseMixin(@JsonProperty("block") underlyingBlock: ArchivedAbstractBlock) extends ArchivedPhase(underlyingBlock)

@JsonCreator
abstract class TaskPackageDependencyMixin(
  @JsonProperty("application") application: String,
  @JsonProperty("version") version: String) extends TaskPackageDependency(application, version)

/**
 * Any StepState read from JSON is built as an ArchivedStep.
 */
@JsonIgnoreProperties(Array("markedForSkip", "skippable", "lastModificationDate", "failed", "implementation"))
@JsonDeserialize(as = classOf[ArchivedStep])
trait StepStateMixin extends StepState

@JsonIgnoreProperties(Array("currentStep", "stepsWithPaths", "stepList"))
trait ExecutableBlockMixin extends Block

// Blocks are tagged with a "type" name. Both "SerialBlock" and "ParallelBlock" deserialize into
// ArchivedCompositeBlock.
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.PROPERTY, property="type")
@JsonSubTypes(Array(
  new JsonSubTypes.Type(value=classOf[ArchivedPhaseContainer], name="PhaseContainer"),
  new JsonSubTypes.Type(value=classOf[ArchivedPhase], name="Phase"),
  new JsonSubTypes.Type(value=classOf[ArchivedStepBlock], name="StepBlock"),
  new JsonSubTypes.Type(value=classOf[ArchivedCompositeBlock], name="SerialBlock"),
  new JsonSubTypes.Type(value=classOf[ArchivedCompositeBlock], name="ParallelBlock")
))
trait BlockStateMixin extends BlockState

@JsonIgnoreProperties(Array("phasesState", "stepsWithPaths", "blocks", "stepList"))
trait PhaseContainerMixin extends PhaseContainer

@JsonIgnoreProperties(Array("stepsWithPaths", "stepList"))
trait PhaseMixin extends Phase

@JsonSerialize(as = classOf[TaskWithBlock])
trait TaskWithBlockMixin extends TaskWithBlock
