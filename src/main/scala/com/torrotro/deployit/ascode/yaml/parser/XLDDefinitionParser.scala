/*
 * Turns a YAML stream into one Definition. It loads the document with SafeConstructor, so only
 * plain maps, lists and scalars are built. It checks apiVersion and looks up kind in the sugar
 * map, which supplies the parent id for top-level entries. It then walks spec depth-first and
 * creates a CI for each entry. Plain properties are set at once, while CI-valued ones are
 * collected as CiReference values for later resolution. Any malformed part throws AsCodeException,
 * so no partial definition is returned.
 */
package com.torrotro.deployit.ascode.yaml.parser

import java.io.InputStream

import com.torrotro.ascode.exception.AsCodeException
import com.torrotro.ascode.yaml.model.Definition
import com.torrotro.deployit.ascode.Version
import com.torrotro.deployit.ascode.yaml.model.CiSpec
import com.torrotro.deployit.ascode.yaml.parser.util.CiIdResolver
import com.torrotro.deployit.plugin.api.reflect.PropertyKind._
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.xltype.serialization.CiReference
import org.springframework.stereotype.Component
import org.yaml.snakeyaml.{LoaderOptions, Yaml}
import org.yaml.snakeyaml.constructor.SafeConstructor

import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters._

/**
 * Reads one YAML definition: apiVersion, kind and a spec listing CIs by name, type, properties and `children`.
 * A name without `/` goes under its parent (top level: the kind's directory); CI-valued properties name CIs by id
 * and are kept as references, resolved when the definition is applied.
 */
@Component
class XLDDefinitionParser {
  private def map(node: Any, what: String): Map[String, Any] = node match {
    // Keys are stringified, so a YAML key such as 1 becomes "1". Anything other than a map,
    // including null, is refused.
    case m: java.util.Map[_, _] => m.asScala.map { case (k, v) => String.valueOf(k) -> v }.toMap
    case _ => throw new AsCodeException(s"$what must be a map")
  }

  private def list(node: Any, what: String): List[Any] = node match {
    case l: java.util.List[_] => l.asScala.toList
    case _ => throw new AsCodeException(s"$what must be a list")
  }

  /**
   * A key that is missing or explicitly null counts as absent. Other scalars are stringified, so
   * name: 42 gives "42".
   */
  private def field(m: Map[String, Any], key: String, what: String): String =
    m.get(key).filter(_ != null).map(String.valueOf).getOrElse(throw new AsCodeException(s"$what has no `$key`"))

  def parse(input: InputStream, sugar: Map[String, String]): Definition = {
    val doc = map(new Yaml(new SafeConstructor(new LoaderOptions)).load[Any](input), "A definition")
    val apiVersion = field(doc, "apiVersion", "The definition")
    // An exact string match is required; no older or newer version is accepted.
    if (apiVersion != Version.XLD_API_VERSION) throw new AsCodeException(s"Unknown apiVersion `$apiVersion`, expected `${Version.XLD_API_VERSION}`")
    val kind = field(doc, "kind", "The definition")
    // The kind's value in the sugar map is the parent id for every top-level CI.
    val home = sugar.getOrElse(kind, throw new AsCodeException(s"Unknown kind `$kind`"))
    // Filled in visit order, so a parent always precedes its children.
    val cis = ListBuffer[ConfigurationItem]()
    val references = ListBuffer[CiReference]()

    def read(node: Any, parentId: String): Unit = {
      val m = map(node, "A CI")
      val id = CiIdResolver.resolve(field(m, "name", "A CI"), parentId)
      val t = Type.valueOf(field(m, "type", s"CI `$id`"))
      // Type.valueOf accepts any name, so a type that is not registered is caught here.
      if (!t.exists) throw new AsCodeException(s"Unknown type `$t` of CI `$id`")
      val ci = t.getDescriptor.newInstance[ConfigurationItem](id)
      cis += ci
      (m - "name" - "type" - "children").foreach { case (k, v) =>
        val pd = Option(t.getDescriptor.getPropertyDescriptor(k)).getOrElse(throw new AsCodeException(s"Type `$t` has no property `$k`"))
        pd.getKind match {
          // Only the id string is kept, so the target may be defined later in the same definition
          // or already be stored.
          case CI => references += new CiReference(ci, pd, String.valueOf(v))
          // A list is required here even for a single id; each element is stringified.
          case SET_OF_CI | LIST_OF_CI => references += new CiReference(ci, pd, list(v, s"`$k` of `$id`").map(String.valueOf).asJava)
          // Other kinds receive the value as YAML loaded it, whether string, number, boolean, map
          // or list.
          case _ => pd.set(ci, v)
        }
      }
      // A missing children key is fine; when present it must be a list, and each child uses this
      // CI's id as its parent.
      m.get("children").foreach(list(_, s"The children of `$id`").foreach(read(_, id)))
    }

    // spec must be present and be a list; each top-level entry takes the kind's directory as its
    // parent.
    list(doc.getOrElse("spec", throw new AsCodeException("The definition has no `spec`")), "`spec`").foreach(read(_, home))
    Definition(apiVersion, None, kind, CiSpec(cis.toList, references.toList))
  }
}
