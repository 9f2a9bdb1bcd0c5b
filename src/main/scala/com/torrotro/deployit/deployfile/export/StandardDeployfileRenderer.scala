/*
 * Picks a Deployfile renderer for a configuration item by checking its own type first and then its
 * descriptor's superclasses, taking the first type that has a registered renderer. Items whose
 * type chain includes any of the three container or deployed base types are not rendered. Those
 * items, and items with no matching renderer, yield a comment line naming the item's id and type.
 */
package com.torrotro.deployit.deployfile.export

import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed
import com.torrotro.deployit.plugin.api.udm.{BaseDeployedContainer, BaseProvisionedContainer, ConfigurationItem}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import java.util

import scala.beans.BeanProperty
import scala.collection.convert.ImplicitConversions._

@Component
class StandardDeployfileRenderer {

  @Autowired @BeanProperty var renderers: util.List[DeployfileRenderer] = _

  /**
   * Built on first use, after injection has run; if two renderers report the same type, toMap
   * keeps the later one in the list.
   */
  lazy val deployfileRenderers: Map[Type, DeployfileRenderer] = renderers.map(r => r.getType -> r).toMap

  def render(ci: ConfigurationItem): String = {
    val superTypes = Seq(ci.getType) ++ ci.getType.getDescriptor.getSuperClasses
    val renderer = superTypes.collectFirst(deployfileRenderers)

    if (StandardDeployfileRenderer.isRenderable(superTypes, renderer)) renderer.map(_.render(ci)).get else {
      s"// no Deployfile renderer found for '${ci.getId}' [type: ${ci.getType}]"
    }
  }

}

object StandardDeployfileRenderer {

  val nonRenderableTypes = Seq(
    Type.valueOf(classOf[BaseDeployedContainer]),
    Type.valueOf(classOf[BaseProvisionedContainer]),
    Type.valueOf(classOf[BaseDeployed[_, _]])
  )
  private def isRenderable(superTypes: Seq[Type], renderer: Option[DeployfileRenderer]) =
    renderer.isDefined && superTypes.intersect(nonRenderableTypes).isEmpty

}
