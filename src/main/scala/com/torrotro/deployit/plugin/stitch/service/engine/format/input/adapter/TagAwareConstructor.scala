/*
 * Extends SnakeYAML's Constructor so that nodes whose tag has no constructor become plain strings.
 * A scalar becomes its tag, a space, then its value. Any other node kind fails with
 * ArtifactTransformerException.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.format.input.adapter

import com.torrotro.deployit.plugin.api.services.ArtifactTransformerException
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.constructor.{AbstractConstruct, Constructor}
import org.yaml.snakeyaml.nodes.{Node, ScalarNode}

class TagAwareConstructor(loaderOptions: LoaderOptions) extends Constructor(loaderOptions) {
  // Unknown tags are handled here instead of being resolved to objects
  this.yamlConstructors.put(null, new TagAwareConstruct)

  private class TagAwareConstruct extends AbstractConstruct {

    /**
     * For example, `!Ref bucket` yields the tag text followed by " bucket".
     */
    def construct(node: Node): AnyRef = node match {
      case scalarNode: ScalarNode => scalarNode.getTag + " " + scalarNode.getValue
      case _ => throw new ArtifactTransformerException(s"Only scalar nodes are supported for custom tags. Failed on `${node.getTag}` tag. Stitch transformation is skipped.")
    }
  }

}
