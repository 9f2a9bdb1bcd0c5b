package com.torrotro.deployit.plugin.test.it

import com.torrotro.deployit.plugin.api.udm.Metadata
import com.torrotro.deployit.plugin.was.container.{BaseCell, Node}

/** Test type: a WebSphere cell whose name is the cell name. */
@Metadata(description = "A WebSphere cell")
class WasCell extends BaseCell {
  override def getCellName: String = getName
  override def getNodes: java.util.Set[_ <: Node] = java.util.Collections.emptySet()
}
