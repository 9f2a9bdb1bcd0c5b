/*
 * Defines the rule and macro kinds of Processor. Each kind links to its specification and owns a
 * list of parameters of its own kind. The lists are loaded eagerly and exposed to callers as
 * StitchParameter lists through getParameters. Each companion apply builds the common processor
 * fields through init and then sets the rule or macro.
 */
package com.torrotro.deployit.plugin.stitch.model.processor

import com.torrotro.deployit.plugin.stitch.model._
import com.torrotro.deployit.plugin.stitch.model.parameter.{MacroProcessorParameter, RuleProcessorParameter}
import com.torrotro.deployit.plugin.stitch.model.specification.{Macro, Rule}
import javax.persistence._
import org.hibernate.annotations.{Fetch, FetchMode}

@Entity @DiscriminatorValue("Rule")
class RuleProcessor extends Processor {
  @ManyToOne @JoinColumn(name = "RULE_ID") var rule: Rule = _
  /**
   * Inverse side, mappedBy the parameter's processor field. FetchMode.SELECT loads the parameters
   * with a separate query when the processor loads, not through a join.
   */
  @OneToMany(mappedBy = "processor", fetch = FetchType.EAGER) @Fetch(FetchMode.SELECT)
  var parameters: java.util.List[RuleProcessorParameter] = new java.util.ArrayList()
  /**
   * The wildcard return type lets rule and macro processors both hand out their typed lists as
   * StitchParameter lists.
   */
  override def getParameters: java.util.List[_ <: StitchParameter] = parameters
}
object RuleProcessor {
  def apply(processorType: String, namespace: Namespace, rule: Rule, definition: StitchDefinition, sourceId: Int, phase: Option[Integer],
            weight: Option[Integer], order: Int, mergeType: Option[String], mergePath: Option[String], description: String = null): RuleProcessor = {
    // The description defaults to null when the caller leaves it out. The rule is set after init.
    val p = new RuleProcessor().init(processorType, namespace, definition, sourceId, phase, weight, order, mergeType, mergePath, description)
    p.rule = rule; p
  }
}

@Entity @DiscriminatorValue("Macro")
class MacroProcessor extends Processor {
  @ManyToOne @JoinColumn(name = "MACRO_ID") var `macro`: Macro = _
  @OneToMany(mappedBy = "processor", fetch = FetchType.EAGER) @Fetch(FetchMode.SELECT)
  var parameters: java.util.List[MacroProcessorParameter] = new java.util.ArrayList()
  /**
   * Same pattern as RuleProcessor.getParameters, over MacroProcessorParameter.
   */
  override def getParameters: java.util.List[_ <: StitchParameter] = parameters
}
object MacroProcessor {
  def apply(processorType: String, namespace: Namespace, `macro`: Macro, definition: StitchDefinition, sourceId: Int, phase: Option[Integer],
            weight: Option[Integer], order: Int, mergeType: Option[String], mergePath: Option[String], description: String = null): MacroProcessor = {
    val p = new MacroProcessor().init(processorType, namespace, definition, sourceId, phase, weight, order, mergeType, mergePath, description)
    p.`macro` = `macro`; p
  }
}
