/*
 * Converts PreviewResult objects to and from an XML tree for XStream. marshal writes a deployedMap
 * element holding one deployedDescriptors node per map entry, and the private write helpers fill
 * in each descriptor. unmarshal walks the same nesting and uses getErrors and getProcessors for
 * the inner lists. Every moveDown on the reader is paired with a moveUp, so each loop returns the
 * reader to its parent's level before the next sibling is read.
 */
package com.torrotro.xltype.serialization.xstream

import com.thoughtworks.xstream.converters.{Converter, MarshallingContext, UnmarshallingContext}
import com.thoughtworks.xstream.io.{HierarchicalStreamReader, HierarchicalStreamWriter}
import com.torrotro.deployit.core.rest.view.{InvocationDescriptorView, InvocationProcessorView, PreviewResult}
import com.torrotro.deployit.engine.spi.exception.DeployitException

import java.util.UUID
import scala.jdk.CollectionConverters.{ListHasAsScala, MapHasAsScala, MutableMapHasAsJava, SeqHasAsJava}
import scala.collection.mutable.ListBuffer

@XStreamProvider(tagName = "previewResult", readable = classOf[PreviewResult])
class PreviewResultConverter  extends Converter {

  /**
   * Emits one error element per map entry, with the key as the id attribute and the message as
   * text. Entries come out in the map's own iteration order.
   */
  private def writeErrors(writer: HierarchicalStreamWriter, errors: java.util.Map[String, String]): Unit = {
    writer.startNode("errors")
    for ((id, message) <- errors.asScala) {
      writer.startNode("error")
      writer.addAttribute("id", id)
      writer.setValue(message)
      writer.endNode()
    }
    writer.endNode()
  }

  /**
   * Most attributes are written with toString, and only mergeType is skipped when it is null. The
   * description becomes the element text, so getProcessors reads it back with getValue.
   */
  private def writeProcessors(writer: HierarchicalStreamWriter, processors: java.util.List[InvocationProcessorView]): Unit = {
    writer.startNode("processors")
    for (processor <- processors.asScala) {
      writer.startNode("processor")
      writer.addAttribute("id", processor.getId.toString)
      writer.addAttribute("ruleId", processor.getRuleId.toString)
      writer.addAttribute("ruleName", processor.getRuleName)
      writer.addAttribute("namespaceId", processor.getNamespaceId.toString)
      writer.addAttribute("namespace", processor.getNamespace)
      writer.addAttribute("type", processor.getType)
      writer.addAttribute("phase", processor.getPhase.toString)
      writer.addAttribute("weight", processor.getWeight.toString)

      val mergeType = processor.getMergeType
      if (mergeType != null) writer.addAttribute("mergeType", mergeType)

      writer.setValue(processor.getDescription)
      writer.endNode()
    }
    writer.endNode()
  }

  /**
   * Descriptors get no wrapping element of their own. They become direct children of the caller's
   * deployedDescriptors node, which is the level where unmarshal expects them.
   */
  private def writeDescriptors(writer: HierarchicalStreamWriter, listDescriptors: java.util.List[InvocationDescriptorView]): Unit = {
    for (descriptor <- listDescriptors.asScala) {
      writer.startNode("descriptor")
      writer.startNode("name")
      writer.setValue(descriptor.getName)
      writer.endNode()

      writer.startNode("input")
      writer.setValue(descriptor.getInput)
      writer.endNode()

      writer.startNode("output")
      writer.setValue(descriptor.getOutput)
      writer.endNode()

      writer.startNode("diff")
      writer.setValue(descriptor.getDiff)
      writer.endNode()

      writeErrors(writer, descriptor.getErrors)
      writeProcessors(writer, descriptor.getProcessors)
      writer.endNode()
    }
  }

  /**
   * Only PreviewResult instances are handled. Any other source throws a DeployitException instead
   * of writing partial output.
   */
  override def marshal(source: Any, writer: HierarchicalStreamWriter, context: MarshallingContext): Unit = source match {
    case dryRunResult: PreviewResult =>
      writer.startNode("deployedMap")

      val deployedMap = dryRunResult.getDeployedMap
      for ((deployedName, descriptors) <- deployedMap.asScala)
      {
        writer.startNode("deployedDescriptors")
        writer.addAttribute("name", deployedName)
        writeDescriptors(writer,descriptors)
        writer.endNode()
      }
      writer.endNode()

    // Reached when XStream hands over an object that is not a PreviewResult, even though
    // canConvert accepted its type.
    case _ => throw new DeployitException("Error converting PreviewResult")
  }

  /**
   * The reader must already be positioned on the errors element. If an id repeats, the later
   * message replaces the earlier one, because put overwrites the existing key.
   */
  private def getErrors(reader: HierarchicalStreamReader) ={
    val errors = scala.collection.mutable.Map.empty[String,String]
    while (reader.hasMoreChildren) {
      reader.moveDown()
      val id = reader.getAttribute("id")
      val message = reader.getValue
      reader.moveUp()
      errors.put(id, message)
    }
    errors.asJava
  }

  /**
   * The three UUID attributes go through UUID.fromString, so a missing or malformed id throws.
   * Phase and weight map to null when they are absent or empty: "3" becomes Integer 3 and ""
   * becomes null.
   */
  private def getProcessors(reader: HierarchicalStreamReader)={
    val processors = ListBuffer.empty[InvocationProcessorView]
    while (reader.hasMoreChildren){
      reader.moveDown()
      val id = UUID.fromString(reader.getAttribute("id"))
      val processorType = reader.getAttribute("type")
      val namespace = reader.getAttribute("namespace")
      val namespaceId = UUID.fromString(reader.getAttribute("namespaceId"))
      val phase = Option(reader.getAttribute("phase")).filter(_.nonEmpty).map(s => Integer.valueOf(s)).orNull
      val ruleName = reader.getAttribute("ruleName")
      val ruleId = UUID.fromString(reader.getAttribute("ruleId"))
      val weight = Option(reader.getAttribute("weight")).filter(_.nonEmpty).map(s => Integer.valueOf(s)).orNull
      // This is null when the element has no mergeType attribute, which matches marshal leaving
      // the attribute out for a null mergeType.
      val mergeType  = reader.getAttribute("mergeType")

      val description = reader.getValue()
      processors.append(new InvocationProcessorView(id, processorType, description, namespace, namespaceId, phase, ruleName, ruleId, weight, mergeType))
      reader.moveUp()
    }
    processors.toList.asJava
  }

  /**
   * The document's top-level children are scanned, and only deployedMap is interpreted. Other
   * children are entered and left without being read.
   */
  override def unmarshal(reader: HierarchicalStreamReader, context: UnmarshallingContext): AnyRef = {
    val dto = new PreviewResult
    while (reader.hasMoreChildren) {
      reader.moveDown()
      if("deployedMap".equals(reader.getNodeName)) {
        val deployedMap =  scala.collection.mutable.Map.empty[String,java.util.List[InvocationDescriptorView]]
        while (reader.hasMoreChildren) {
          reader.moveDown()
          val deployedName = reader.getAttribute("name")
          val descriptors = ListBuffer.empty[InvocationDescriptorView]
          while (reader.hasMoreChildren) {
            // A fresh view is made for each descriptor element. Its child nodes can arrive in any
            // order, because each one is matched by name.
            val descriptor = new InvocationDescriptorView
            reader.moveDown()
            while (reader.hasMoreChildren) {
              reader.moveDown()
              // This is a separate if rather than part of the else-if chain. The node names are
              // all distinct, so at most one branch still runs per child, and unknown children are
              // skipped.
              if("name".equals(reader.getNodeName)) {
                descriptor.setName(reader.getValue)
              }
              if ("input".equals(reader.getNodeName)) {
                descriptor.setInput(reader.getValue)
              } else if ("output".equals(reader.getNodeName)) {
                descriptor.setOutput(reader.getValue)
              } else if ("diff".equals(reader.getNodeName)) {
                descriptor.setDiff(reader.getValue)
              } else if ("errors".equals(reader.getNodeName)) {
                descriptor.setErrors(getErrors(reader))
              }else if ("processors".equals(reader.getNodeName)) {
                descriptor.setProcessors(getProcessors(reader))
              }
              reader.moveUp()
            }
            reader.moveUp()
            descriptors.append(descriptor)
          }
          reader.moveUp()
          // A repeated name attribute replaces the earlier list for that deployed name.
          deployedMap.put(deployedName, descriptors.toList.asJava)
        }
        dto.setDeployedMap(deployedMap.asJava)
      }
      reader.moveUp()
    }
    dto
  }

  /**
   * Subclasses of PreviewResult are accepted too, since isAssignableFrom checks the supertype
   * relation rather than exact class equality.
   */
  override def canConvert(`type`: Class[_]): Boolean = classOf[PreviewResult].isAssignableFrom(`type`)
}
