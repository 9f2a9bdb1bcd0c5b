/*
 * Maps an invocation diff view to three text children (input, output and diff) and reads them
 * back. When reading, children may come in any order. Each name sets the matching field, and other
 * names are passed over.
 */
package com.torrotro.xltype.serialization.xstream

import com.thoughtworks.xstream.converters.{Converter, MarshallingContext, UnmarshallingContext}
import com.thoughtworks.xstream.io.{HierarchicalStreamReader, HierarchicalStreamWriter}
import com.torrotro.deployit.core.rest.view.InvocationDiffView
import com.torrotro.deployit.engine.spi.exception.DeployitException

@XStreamProvider(tagName = "diffView", readable = classOf[InvocationDiffView])
class InvocationDiffViewConverter extends Converter {
  override def marshal(source: Any, writer: HierarchicalStreamWriter, context: MarshallingContext): Unit = {
    source match {
      case invocationDiffView: InvocationDiffView =>
        writer.startNode("input")
        writer.setValue(invocationDiffView.getInput)
        writer.endNode()
        writer.startNode("output")
        writer.setValue(invocationDiffView.getOutput)
        writer.endNode()
        writer.startNode("diff")
        writer.setValue(invocationDiffView.getDiff)
        writer.endNode()

      case _ => throw new DeployitException("Error converting InvocationDiffView")
    }
  }

  override def unmarshal(reader: HierarchicalStreamReader, context: UnmarshallingContext): AnyRef = {
    val invocationDiffView: InvocationDiffView = new InvocationDiffView()

    // Every child, matched or not, is followed by moveUp, which keeps the reader at the diffView
    // level and skips unknown elements.
    while(reader.hasMoreChildren) {
      reader.moveDown()
      if("input" == reader.getNodeName) {
        invocationDiffView setInput reader.getValue
      } else if("output" == reader.getNodeName) {
        invocationDiffView setOutput reader.getValue
      } else if("diff" == reader.getNodeName) {
        invocationDiffView setDiff reader.getValue
      }
      reader.moveUp()
    }

    invocationDiffView
  }

  /**
   * Assignability check, so subclasses of InvocationDiffView are handled too.
   */
  override def canConvert(`type`: Class[_]): Boolean = classOf[InvocationDiffView].isAssignableFrom(`type`)
}
