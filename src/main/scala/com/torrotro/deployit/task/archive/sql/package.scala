/*
 * Holds the one Jackson mapper for archived task JSON, plus filters and a patch used when reading
 * it. DateTime values are written as epoch millis and read back from a long. Unknown properties
 * are ignored, so JSON with extra fields still reads. Mix-ins attach the JSON mapping to the
 * engine's types without changing those classes.
 */
package com.torrotro.deployit.task.archive

import com.fasterxml.jackson.core.filter.TokenFilter
import com.fasterxml.jackson.core.{JsonGenerator, JsonParser}
import com.fasterxml.jackson.databind._
import com.fasterxml.jackson.databind.module.SimpleModule
import com.torrotro.deployit.engine.api.execution._
import com.torrotro.deployit.engine.tasker.{Block, Phase, PhaseContainer}
import org.joda.time.DateTime

/** The JSON form in which tasks are archived. */
package object sql {
  val mapper: ObjectMapper = {
    val times = new SimpleModule()
      .addSerializer(classOf[DateTime], new JsonSerializer[DateTime] {
        override def serialize(t: DateTime, g: JsonGenerator, p: SerializerProvider): Unit = g.writeNumber(t.getMillis)
      })
      .addDeserializer(classOf[DateTime], new JsonDeserializer[DateTime] {
        override def deserialize(p: JsonParser, c: DeserializationContext): DateTime = new DateTime(p.getLongValue)
      })
    new ObjectMapper().registerModule(times)
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      .addMixIn(classOf[ArchivedPhaseContainer], classOf[ArchivedPhaseContainerMixin])
      .addMixIn(classOf[ArchivedPhase], classOf[ArchivedPhaseMixin])
      .addMixIn(classOf[TaskPackageDependency], classOf[TaskPackageDependencyMixin])
      .addMixIn(classOf[StepState], classOf[StepStateMixin])
      .addMixIn(classOf[Block], classOf[ExecutableBlockMixin])
      .addMixIn(classOf[BlockState], classOf[BlockStateMixin])
      .addMixIn(classOf[PhaseContainer], classOf[PhaseContainerMixin])
      .addMixIn(classOf[Phase], classOf[PhaseMixin])
      .addMixIn(classOf[TaskWithBlock], classOf[TaskWithBlockMixin])
  }

  /** Leaves out the steps of every block. */
  object NoStepsFilter extends TokenFilter {
    /**
     * Returning null drops any "steps" property with its value. Every other property keeps this
     * filter, so steps of nested blocks are dropped too.
     */
    override def includeProperty(name: String): TokenFilter = if (name == "steps") null else this
  }

  /** Keeps only the task's metadata. */
  object MetadataFilter extends TokenFilter {
    /**
     * Only the "metadata" property survives, with all its content; every other property is
     * excluded.
     */
    override def includeProperty(name: String): TokenFilter = if (name == "metadata") TokenFilter.INCLUDE_ALL else null
  }

  /** Tasks archived with a bare block get it wrapped in a phase container, as newer tasks have. */
  def patchPhaseContainer(task: ArchivedTask): ArchivedTask = {
    task.getBlock match {
      // A null block, or one already wrapped in a container, is left as it is.
      case null | _: ArchivedPhaseContainer =>
      // For example, a bare block B becomes a container holding one phase that holds B.
      case b: ArchivedAbstractBlock => task.setBlock(new ArchivedPhaseContainer(java.util.Arrays.asList(new ArchivedPhase(b))))
      case _ =>
    }
    // Returns the same task object, changed in place.
    task
  }
}
