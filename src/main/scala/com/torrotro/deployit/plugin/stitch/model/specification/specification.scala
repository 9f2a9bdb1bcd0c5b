/*
 * Defines the two kinds of Specification, Rule and Macro. A Rule owns its conditions and a Macro
 * owns its declared parameters. Both lists load eagerly through separate selects. getKind returns
 * the same text as the discriminator value, and each companion apply delegates to init with
 * description and branchName defaulting to None.
 */
package com.torrotro.deployit.plugin.stitch.model.specification

import com.torrotro.deployit.plugin.stitch.model._
import com.torrotro.deployit.plugin.stitch.model.parameter.MacroParameter
import javax.persistence._
import org.hibernate.annotations.{Fetch, FetchMode}

@Entity @DiscriminatorValue("Rule")
class Rule extends Specification {
  /**
   * Inverse side, mapped by the condition's rule field. The list is loaded with its own select
   * whenever a rule loads.
   */
  @OneToMany(mappedBy = "rule", fetch = FetchType.EAGER) @Fetch(FetchMode.SELECT)
  var conditions: java.util.List[RuleCondition] = new java.util.ArrayList()
  override def getKind: String = "Rule"
}
object Rule {
  def apply(name: String, namespace: Namespace, definition: StitchDefinition, sourceId: Int, contentSnippet: ContentSnippet,
            description: Option[String] = None, branchName: Option[String] = None): Rule =
    new Rule().init(name, namespace, definition, sourceId, contentSnippet, description, branchName)
}

@Entity @DiscriminatorValue("Macro")
class Macro extends Specification {
  /**
   * mappedBy "macro" names the backticked field of MacroParameter.
   */
  @OneToMany(mappedBy = "macro", fetch = FetchType.EAGER) @Fetch(FetchMode.SELECT)
  var parameters: java.util.List[MacroParameter] = new java.util.ArrayList()
  override def getKind: String = "Macro"
}
object Macro {
  def apply(name: String, namespace: Namespace, definition: StitchDefinition, sourceId: Int, contentSnippet: ContentSnippet,
            description: Option[String] = None, branchName: Option[String] = None): Macro =
    new Macro().init(name, namespace, definition, sourceId, contentSnippet, description, branchName)
}
