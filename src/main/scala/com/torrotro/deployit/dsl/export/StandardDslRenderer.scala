/*
 * Picks a DslRenderer for each configuration item by its own type or a superclass, from all
 * Spring-injected renderers, and falls back to a comment line.
 */
package com.torrotro.deployit.dsl.export

import com.torrotro.deployit.plugin.api.reflect.Type
import scala.collection.JavaConverters._
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import org.springframework.stereotype.Component
import org.springframework.beans.factory.annotation.Autowired
import scala.beans.BeanProperty

@Component
class StandardDslRenderer {

  @Autowired
  @BeanProperty
  var renderers: java.util.List[DslRenderer] = _

  /**
   * Lazy, so the map is built on first use after injection; if two renderers share a type, toMap
   * keeps the last one.
   */
  lazy val dslRenderers: Map[Type, DslRenderer] = renderers.asScala.map(r => r.getType -> r).toMap

  def render(ci: ConfigurationItem): String = {
    val superTypes = Seq(ci.getType) ++ ci.getType.getDescriptor.getSuperClasses.asScala
    // The Map acts as a partial function: the item's own type is tried first, then superclasses in
    // descriptor order.
    val renderer = superTypes.collectFirst(dslRenderers)
    renderer.map(_.render(ci)).getOrElse( s"// no DSL renderer found for '${ci.getId}' [type: ${ci.getType}]")
  }
}
