package com.torrotro.deployit.dsl

import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.{ConfigurationItem, Dictionary, Environment}
import com.torrotro.deployit.security.Role
import com.torrotro.deployit.security.permission.Permission
import groovy.lang.{Closure, GroovyObjectSupport}

import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters._

/** One `xld { }` block: its scopes. */
class XldSpec {
  private val scopes = new java.util.ArrayList[ScopeSpec]
  def getScopes: java.util.List[ScopeSpec] = scopes

  /** scope(forEnvironments: 'id' or directory(...), forInfrastructure: ...) { the CIs of those directories } */
  def scope(directories: java.util.Map[String, AnyRef], body: Closure[_]): Unit = {
    val dirs = new java.util.HashMap(directories)
    def dir(key: String) = dirs.remove(key) match {
      case null => null
      case d: DirectorySpec => d
      case id => new DirectorySpec(id.toString, null)
    }
    val scope = new ScopeSpec(new ForDirectories(dir("forEnvironments"), dir("forInfrastructure")))
    if (!dirs.isEmpty) throw new IllegalArgumentException(s"A scope is for environments or infrastructure, not ${dirs.keySet}")
    scopes.add(DslScript.run(scope, body))
  }
}

/** The directories a scope is for: environments and dictionaries go in the one, infrastructure in the other. */
class ForDirectories(forEnvironments: DirectorySpec, forInfrastructure: DirectorySpec) {
  def getForEnvironments: DirectorySpec = forEnvironments
  def getForInfrastructure: DirectorySpec = forInfrastructure
}

/** A directory of a scope; its permissions (role -> permissions) are null unless the script sets them. */
class DirectorySpec(id: String, context: DslContext) {
  private var permissions: java.util.Map[Role, java.util.Set[Permission]] = _
  def getId: String = id
  def getPermissions: java.util.Map[Role, java.util.Set[Permission]] = permissions
  def setPermissions(byName: java.util.Map[String, java.util.Collection[String]]): Unit =
    permissions = byName.asScala.map { case (role, names) => context.role(role) -> names.asScala.map { name =>
      Option(Permission.find(name)).getOrElse(throw new IllegalArgumentException(s"Unknown permission '$name'"))
    }.toSet.asJava }.toMap.asJava
}

/** ref('id'): a CI the script names; once resolved it is set in every property it was given to. */
class Ref(id: String) {
  private val places = ListBuffer[ConfigurationItem => Unit]()
  def getId: String = id
  def setValueToAllProperties(ci: ConfigurationItem): Unit = places.foreach(_(ci))
  private[dsl] def at(place: ConfigurationItem => Unit): Ref = { places += place; this }
}

/** encrypted('value'): a password or an encrypted dictionary entry; as a string, its value. */
class Encrypted(value: String) {
  override def toString: String = value
}

/** The CIs a scope defines, under its directories, and the refs they hold. */
class ScopeSpec(forDirectories: ForDirectories) {
  private val environments = new java.util.ArrayList[Environment]
  private val dictionaries = new java.util.ArrayList[Dictionary]
  private val infrastructures = new java.util.ArrayList[ConfigurationItem]
  private val refs = new java.util.ArrayList[Ref]

  def getForDirectories: ForDirectories = forDirectories
  def getEnvironments: java.util.List[Environment] = environments
  def getDictionaries: java.util.List[Dictionary] = dictionaries
  /** Nested ones follow their parent. */
  def getInfrastructures: java.util.List[ConfigurationItem] = infrastructures
  def getRefs: java.util.List[Ref] = refs
  def findCi(id: String): ConfigurationItem =
    (environments.asScala ++ dictionaries.asScala ++ infrastructures.asScala).find(_.getId == id).orNull

  def environment(name: String, body: Closure[_]): Unit =
    environments.add(DslScript.run(ci[Environment]("udm.Environment", under(forDirectories.getForEnvironments, name)), body).ci)

  def dictionary(name: String, entries: java.util.Map[String, AnyRef]): Unit = dictionary(name, entries, null)

  /** dictionary('name', ['key': 'value', 'secret': encrypted('value')]) { other properties } */
  def dictionary(name: String, entries: java.util.Map[String, AnyRef], body: Closure[_]): Unit = {
    val spec = ci[Dictionary]("udm.Dictionary", under(forDirectories.getForEnvironments, name))
    val (encrypted, plain) = entries.asScala.toMap.partition(_._2.isInstanceOf[Encrypted])
    spec.setProperty("entries", plain.asJava)
    spec.setProperty("encryptedEntries", encrypted.asJava)
    dictionaries.add(DslScript.run(spec, body).ci)
  }

  def infrastructure(name: String, ciType: String, body: Closure[_]): Unit =
    add(under(forDirectories.getForInfrastructure, name), ciType, body)

  private[dsl] def add(id: String, ciType: String, body: Closure[_]): Unit = {
    val spec = ci[ConfigurationItem](ciType, id)
    infrastructures.add(spec.ci)
    DslScript.run(spec, body)
  }

  private def under(dir: DirectorySpec, name: String) =
    Option(dir).getOrElse(throw new IllegalArgumentException(s"'$name' is in a scope without its directory")).getId + "/" + name

  private def ci[T <: ConfigurationItem](ciType: String, id: String) = new CiSpec[T](Type.valueOf(ciType).getDescriptor.newInstance[T](id), this)
}

/** The block of a CI: `name = value` sets a property (refs once they are resolved); infrastructure in it goes under the CI. */
class CiSpec[T <: ConfigurationItem](val ci: T, scope: ScopeSpec) extends GroovyObjectSupport {
  override def setProperty(name: String, value: AnyRef): Unit = {
    val pd = Option(ci.getType.getDescriptor.getPropertyDescriptor(name))
      .getOrElse(throw new IllegalArgumentException(s"${ci.getType} has no property '$name'"))
    value match {
      case ref: Ref => scope.getRefs.add(ref.at(pd.set(ci, _)))
      case items: java.util.Collection[_] if items.asScala.exists(_.isInstanceOf[Ref]) =>
        val values = new java.util.ArrayList[Any](items)
        items.asScala.zipWithIndex.foreach {
          case (ref: Ref, i) => scope.getRefs.add(ref.at { found => values.set(i, found); pd.set(ci, values) })
          case _ =>
        }
      case _ => pd.set(ci, value)
    }
  }

  def infrastructure(name: String, ciType: String, body: Closure[_]): Unit = scope.add(ci.getId + "/" + name, ciType, body)
}
