/*
 * Maps processor parameters and macro parameters to JPA entities. Rule and macro processor
 * parameters share the STITCH_PROCESSOR_PARAMETERS table, and the KIND column tells "Rule" rows
 * from "Macro" rows. Each subclass adds its own link column to its processor. Each companion apply
 * fills the common fields through init and then sets the processor. MacroParameter has a table of
 * its own and keeps its value in a bounded column rather than a Lob.
 */
package com.torrotro.deployit.plugin.stitch.model.parameter

import java.util.Optional

import com.torrotro.deployit.plugin.stitch.model.{StitchEntity, StitchParameter}
import com.torrotro.deployit.plugin.stitch.model.processor.{MacroProcessor, RuleProcessor}
import com.torrotro.deployit.plugin.stitch.model.specification.Macro
import javax.persistence._

/** A named parameter of a processor; fileContent holds the text of a file the value names, if any. */
@Entity @Table(name = "STITCH_PROCESSOR_PARAMETERS")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE) @DiscriminatorColumn(name = "KIND")
abstract class ProcessorParameter extends StitchEntity with StitchParameter {
  @Column(name = "SOURCE_ID") var sourceId: Int = _
  @Column(name = "NAME") var name: String = _
  @Lob @Column(name = "PARAMETER_VALUE") var value: String = _
  /**
   * Null means the parameter has no file content. It stays private, and callers read it as a Scala
   * Option through fileContent or as a Java Optional through getFileContent.
   */
  @Lob @Column(name = "FILE_CONTENT") private var file: String = _
  /**
   * Option(null) gives None, so a missing file reads as None rather than as null.
   */
  def fileContent: Option[String] = Option(file)
  override def getName: String = name
  override def getValue: String = value
  override def getFileContent: Optional[String] = Optional.ofNullable(file)
  /**
   * Returns this.type, so new RuleProcessorParameter().init(...) keeps the static subclass type
   * and the companion can then set processor on the result.
   */
  protected def init(sourceId: Int, name: String, value: String, fileContent: String): this.type = {
    this.sourceId = sourceId; this.name = name; this.value = value; file = fileContent; this
  }
}

@Entity @DiscriminatorValue("Rule")
class RuleProcessorParameter extends ProcessorParameter {
  /**
   * Owning side of RuleProcessor.parameters, which is mappedBy "processor". A parameter is linked
   * in the database only through this field, not by adding it to that list.
   */
  @ManyToOne @JoinColumn(name = "RULE_PROCESSOR_ID") var processor: RuleProcessor = _
}
object RuleProcessorParameter {
  /**
   * Sets sourceId, name, value and file content through init, then links the parameter to its rule
   * processor. A null fileContent means no file.
   */
  def apply(sourceId: Int, processor: RuleProcessor, name: String, value: String, fileContent: String): RuleProcessorParameter = {
    val p = new RuleProcessorParameter().init(sourceId, name, value, fileContent); p.processor = processor; p
  }
}

@Entity @DiscriminatorValue("Macro")
class MacroProcessorParameter extends ProcessorParameter {
  /**
   * Owning side of MacroProcessor.parameters. Rows of this kind link through MACRO_PROCESSOR_ID,
   * and rule rows through RULE_PROCESSOR_ID.
   */
  @ManyToOne @JoinColumn(name = "MACRO_PROCESSOR_ID") var processor: MacroProcessor = _
}
object MacroProcessorParameter {
  def apply(sourceId: Int, processor: MacroProcessor, name: String, value: String, fileContent: String): MacroProcessorParameter = {
    val p = new MacroProcessorParameter().init(sourceId, name, value, fileContent); p.processor = processor; p
  }
}

/** A declared parameter of a macro with its default value. */
@Entity @Table(name = "STITCH_MACRO_PARAMETERS")
class MacroParameter extends StitchEntity {
  @Column(name = "SOURCE_ID") var sourceId: Int = _
  /**
   * Backticks are needed because macro is a reserved word in Scala. Macro.parameters maps by this
   * field name.
   */
  @ManyToOne @JoinColumn(name = "MACRO_ID") var `macro`: Macro = _
  @Column(name = "NAME") var name: String = _
  /**
   * Unlike ProcessorParameter.value, this is not a Lob, and the column is declared with length
   * 4000.
   */
  @Column(name = "PARAMETER_VALUE", length = 4000) var value: String = _
}
object MacroParameter {
  def apply(sourceId: Int, `macro`: Macro, name: String, value: String): MacroParameter = {
    val p = new MacroParameter; p.sourceId = sourceId; p.`macro` = `macro`; p.name = name; p.value = value; p
  }
}
