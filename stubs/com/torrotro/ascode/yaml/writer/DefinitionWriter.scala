// Stand-in for com.torrotro.ascode.yaml.writer.DefinitionWriter of the maker's as-code library: a WriterConfig reads
// as the YAML of its definitions, one document each; a CI spec lists its CIs by id with their set properties
// (passwords only with secrets, default values only with defaults, hidden ones never); a security spec lists its
// roles (name, principals), users (username) or global permissions (role, permissions).
package com.torrotro.ascode.yaml.writer

import java.util.{LinkedHashMap => JMap}

import com.torrotro.ascode.yaml.model._
import com.torrotro.deployit.plugin.api.reflect.PropertyKind._
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import org.yaml.snakeyaml.{DumperOptions, Yaml}

import scala.jdk.CollectionConverters._

object DefinitionWriter {
  case class WriterConfig(definitions: List[Definition], writeSecrets: Boolean, writeDefaults: Boolean) {
    private def ci(c: ConfigurationItem): JMap[String, AnyRef] = {
      val m = new JMap[String, AnyRef]
      m.put("name", c.getId)
      m.put("type", c.getType.toString)
      c.getType.getDescriptor.getPropertyDescriptors.asScala.filterNot(p => p.isHidden || p.isPassword && !writeSecrets).foreach { p =>
        val v: AnyRef = (p.getKind, p.get(c)) match {
          case (_, null) => null
          case (CI, r: ConfigurationItem) => r.getId
          case (SET_OF_CI | LIST_OF_CI, rs: java.util.Collection[_]) => rs.asScala.map(_.asInstanceOf[ConfigurationItem].getId).toList.sorted.asJava
          case (SET_OF_STRING | LIST_OF_STRING, s: java.util.Collection[_]) => new java.util.ArrayList[Any](s)
          case (k, v) if k.isSimple => v.toString
          case (_, v) => v
        }
        val empty = v == null || v.isInstanceOf[java.util.Collection[_]] && v.asInstanceOf[java.util.Collection[_]].isEmpty ||
          v.isInstanceOf[java.util.Map[_, _]] && v.asInstanceOf[java.util.Map[_, _]].isEmpty
        if (!empty && (writeDefaults || v != p.getDefaultValue)) m.put(p.getName, v)
      }
      m
    }

    private def entries(kv: (String, AnyRef)*): JMap[String, AnyRef] = { val m = new JMap[String, AnyRef]; kv.foreach(e => m.put(e._1, e._2)); m }

    override def toString: String = {
      val options = new DumperOptions
      options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK)
      options.setExplicitStart(true)
      new Yaml(options).dumpAll(definitions.map { d =>
        val m = new JMap[String, AnyRef]
        m.put("apiVersion", d.apiVersion)
        m.put("kind", d.kind)
        m.put("spec", (d.spec match {
          case s: CiSpecSupport => s.ciMap.toList.sortBy(_._1).map(e => ci(e._2))
          case RolesSpec(roles) => roles.map(r => entries("name" -> r._1, "principals" -> r._2.asJava))
          case UsersSpec(names) => names.map(n => entries("username" -> n))
          case PermissionsSpec(permissions) => permissions.map(p => entries("role" -> p._1, "permissions" -> p._2.asJava))
        }).asJava)
        m
      }.iterator.asJava)
    }
  }
}
