package com.torrotro.deployit.plugin.stitch.service.engine.format.output.consumer

import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.nodes.{ScalarNode, Tag, Node => YamlNode}
import org.yaml.snakeyaml.representer.{Represent, Representer}
import scala.jdk.CollectionConverters._

class TagAwareRepresenter(dumperOptions: DumperOptions) extends Representer(dumperOptions) {

  /**
   * Captured before the replacement below, so strings still reach the default represent rather
   * than recursing into TagAwareRepresent.
   */
  val originalStringRepresenter = representers.get(classOf[String])

  representers.asScala.put(classOf[String], new TagAwareRepresent())

  def getSpecialTagValue(value: String): Option[(String, String)] = {
    // The "!" must lead and the tag runs to the first whitespace: "!ref a b" gives tag "!ref"
    // and text "a b". A value with no whitespace is never tagged.
    val pattern = "^!\\S+\\s".r
    val tag = pattern.findFirstIn(value)
    tag match {
      case Some(tag) => {
        val text = value.replaceFirst(pattern.regex, "")
        Some((tag.trim, text))
      }
      case None => None
    }
  }

  private class TagAwareRepresent extends Represent {
    override def representData(data: Any): YamlNode = {
      val node = originalStringRepresenter.representData(data)
      node match {
        case scalar: ScalarNode => {
          getSpecialTagValue(scalar.getValue) match {
            case Some(tuple) => {
              val tag = new Tag(tuple._1)
              representScalar(tag, tuple._2)
            }
            case None => node
          }
        }
        case _ => node
      }
    }
  }

}
