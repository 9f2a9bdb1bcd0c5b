/*
 * Converts a dry-run deployment DTO to and from an XStream hierarchical stream. marshal writes a
 * deployment child whose content is delegated to the marshalling context, then an optional
 * changeSet element with sourceId and branchName attributes, then a stitchRules element holding
 * one rule child per YAML string. unmarshal walks the children by name and fills a new DTO through
 * its setters. It hands the deployment and the rule list to other converters.
 */
package com.torrotro.xltype.serialization.xstream

import com.thoughtworks.xstream.converters.{Converter, MarshallingContext, UnmarshallingContext}
import com.thoughtworks.xstream.io.{HierarchicalStreamReader, HierarchicalStreamWriter}
import com.torrotro.deployit.engine.api.dto.{ChangeSetDto, Deployment, DryRunDeploymentDto}
import com.torrotro.deployit.engine.spi.exception.DeployitException
import com.torrotro.xltype.serialization.xstream.Converters.readList

@XStreamProvider(tagName = "dryRunDeployment", readable = classOf[DryRunDeploymentDto])
class DryRunDeploymentDtoConverter extends Converter {

  /**
   * These node and attribute names are shared by marshal and unmarshal, so renaming one on only
   * one side breaks round trips.
   */
  private val DeploymentKey = "deployment"
  private val StitchRules = "stitchRules"
  private val Rule = "rule"
  private val ChangeSetKey = "changeSet"
  private val SourceId = "sourceId"
  private val BranchName = "branchName"

  override def marshal(source: Any, writer: HierarchicalStreamWriter, context: MarshallingContext): Unit = {
    source match {
      case dryRun: DryRunDeploymentDto =>
        writer.startNode(DeploymentKey)
        context.convertAnother(dryRun.deployment)
        writer.endNode()
        // changeSet is an Option: None writes no element, and unmarshal then leaves the DTO's
        // default value in place.
        dryRun.changeSet.foreach { changeSet =>
          writer.startNode(ChangeSetKey)
          writer.addAttribute(SourceId, changeSet.sourceId)
          writer.addAttribute(BranchName, changeSet.branchName)
          writer.endNode()
        }
        // stitchRules is written even when empty; for example, rules "a" and "b" give stitchRules
        // containing rule "a" and rule "b".
        writer.startNode(StitchRules)
        dryRun.stitchRulesYaml.forEach((rule) => {
          writer.startNode(Rule)
          writer.setValue(rule)
          writer.endNode()
        })
        writer.endNode()

      // Any other source type is rejected with a DeployitException.
      case _ => throw new DeployitException("Error converting DryRunDeploymentDto")
    }
  }

  override def unmarshal(reader: HierarchicalStreamReader, context: UnmarshallingContext): AnyRef = {
    val dto = new DryRunDeploymentDto()

    // Children are matched by name, so they may arrive in any order.
    while(reader.hasMoreChildren) {
      reader.moveDown()
      if(DeploymentKey == reader.getNodeName) {
        // convertAnother reads the deployment from the current node, and the following moveUp
        // returns to the dryRunDeployment level.
        dto.setDeployment(context.convertAnother(dto, classOf[Deployment]).asInstanceOf[Deployment])
        reader.moveUp()
      } else if(StitchRules == reader.getNodeName) {
        // readList reads the rule children as Strings, and this branch makes no moveUp call of its
        // own.
        dto.setStitchRulesYaml(readList(dto, classOf[String], reader, context))
      } else if (ChangeSetKey == reader.getNodeName) {
        // Both attributes come from the changeSet element, and Option(...) around a constructed
        // value always yields Some.
        dto.setChangeSet(Option(ChangeSetDto(reader.getAttribute(SourceId), reader.getAttribute(BranchName))))
        reader.moveUp()
      }
    }

    dto
  }

  /**
   * Subclasses of DryRunDeploymentDto are accepted as well.
   */
  override def canConvert(`type`: Class[_]): Boolean = classOf[DryRunDeploymentDto].isAssignableFrom(`type`)

}
