package com.torrotro.deployit.deployfile

import java.util

import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm._
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact
import com.torrotro.deployit.security.Role
import com.torrotro.deployit.security.permission.Permission
import com.torrotro.overthere.OverthereFile
import groovy.lang.{Closure, GString}

import scala.beans.BeanProperty
import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters._

/** One `xld { ... }` block: its `define(...)` blocks and the versions of its `deploy`/`provision` blocks. */
class XldSpec(context: DeployfileContext) {
  @BeanProperty val definitions = new util.ArrayList[DefinitionSpec]
  @BeanProperty val applications = new util.ArrayList[ApplicationSpec]

  /** The definitions, as the older reference resolver calls them. */
  def getScopes: util.List[DefinitionSpec] = definitions

  /** `define(forEnvironments: ..., forInfrastructure: ...) { ... }`: each a directory id or a `directory(id) { permissions = ... }`. */
  def define(directories: util.Map[String, AnyRef], block: Closure[_]): Unit = {
    def dir(key: String) = directories.get(key) match {
      case null => null
      case d: DirectorySpec => d
      case id => new DirectorySpec(id.toString, context)
    }
    definitions.add(Spec.run(new DefinitionSpec(new ForDirectories(dir("forEnvironments"), dir("forInfrastructure"))), block))
  }

  /** `deploy('application', 'version') { ... }`; named arguments `directory` (of a new application) and `environment` (the target). */
  def deploy(options: util.Map[String, String], application: String, version: String, block: Closure[_]): Unit =
    applications.add(Spec.run(new ApplicationSpec("udm.DeploymentPackage", options, application, version), block))
  def deploy(application: String, version: String, block: Closure[_]): Unit = deploy(util.Map.of(), application, version, block)
  def provision(options: util.Map[String, String], application: String, version: String, block: Closure[_]): Unit =
    applications.add(Spec.run(new ApplicationSpec("udm.ProvisioningPackage", options, application, version), block))
  def provision(application: String, version: String, block: Closure[_]): Unit = provision(util.Map.of(), application, version, block)
}

/** The directories a definition puts its environments and dictionaries, and its infrastructure, in. */
class ForDirectories(@BeanProperty val forEnvironments: DirectorySpec, @BeanProperty val forInfrastructure: DirectorySpec)

/** A directory and, when its block sets them, the permissions (role name to permission names) to give on it. */
class DirectorySpec(@BeanProperty val id: String, context: DeployfileContext) {
  private var permissions: util.Map[Role, util.Set[Permission]] = _
  def getPermissions: util.Map[Role, util.Set[Permission]] = permissions
  def setPermissions(byRole: util.Map[String, util.Collection[String]]): Unit = permissions = byRole.asScala.map { case (role, names) =>
    context.role(role) -> names.asScala.map(n => Option(Permission.find(n)).getOrElse(throw new IllegalArgumentException(s"No permission [$n]"))).toSet.asJava
  }.asJava
}

/** A value the script names and the resolver fills in; it is then set again on every property it was written in. */
class Ref(@BeanProperty var id: String) {
  private[deployfile] var value: AnyRef = _
  private[deployfile] val setters = ListBuffer[() => Unit]()
  def setValueToAllProperties(value: AnyRef): Unit = { this.value = value; setters.foreach(_()) }
}

/** `ref(id)`, or `relRef(path)` in the version of its block: a CI of the Deployfile or of the repository. */
class CiRef(id: String, val relative: Boolean) extends Ref(id)

/** `upload(name)` (the file of an artifact) or `file(name)` (a text): a part of the multipart request. */
class File(id: String, val upload: Boolean) extends Ref(id)

/** What the blocks of a definition or an application collect: the CIs, and the references and files the resolver fills in. */
abstract class Spec {
  @BeanProperty val refs = new util.ArrayList[CiRef]
  @BeanProperty val files = new util.ArrayList[File]

  protected def add(ref: CiRef): Unit = refs.add(ref)
  protected def uploaded(file: File): Unit = throw new IllegalArgumentException("upload() is for the artifacts of a deploy block")

  /** Sets a property written in a block; the references and files in its value are set when resolved. */
  private[deployfile] def assign(ci: ConfigurationItem, name: String, value: AnyRef): Unit = value match {
    case f: File if f.upload =>
      f.setters += (() => ci.asInstanceOf[SourceArtifact].setFile(f.value.asInstanceOf[OverthereFile]))
      uploaded(f)
    case _ =>
      def resolved(v: AnyRef): AnyRef = v match {
        case r: Ref => r.value
        case g: GString => g.toString
        case c: util.Collection[_] => c.asScala.map(e => resolved(e.asInstanceOf[AnyRef])).filter(_ != null).toList.asJava
        case _ => v
      }
      val set = () => ci.setProperty(name, resolved(value))
      (value match { case c: util.Collection[_] => c.asScala.toList case v => List(v) }).foreach {
        case r: CiRef => r.setters += set; add(r)
        case f: File => f.setters += set; files.add(f)
        case _ =>
      }
      set()
  }

  /** Makes a CI of the type, adds it to the list, then runs its block. */
  protected def ci[T](list: util.List[T], ciType: String, id: String, block: Closure[_]): T = {
    val ci = Type.valueOf(ciType).getDescriptor.newInstance[ConfigurationItem](id)
    list.add(ci.asInstanceOf[T])
    Spec.run(new CiBlock(ci, this), block)
    ci.asInstanceOf[T]
  }
  private[deployfile] def child(parent: ConfigurationItem, name: String, ciType: String, block: Closure[_]): ConfigurationItem =
    throw new IllegalArgumentException(s"No $ciType in ${parent.getId}")
}

object Spec {
  def run[T](delegate: T, block: Closure[_]): T = {
    if (block != null) {
      block.setDelegate(delegate)
      block.setResolveStrategy(Closure.DELEGATE_FIRST)
      block.call()
    }
    delegate
  }
}

/** The delegate of a CI's block: properties written in it are set on the CI; the blocks in it make its children. */
class CiBlock(ci: ConfigurationItem, spec: Spec) {
  def propertyMissing(name: String, value: AnyRef): Unit = spec.assign(ci, name, value)
  def infrastructure(name: String, ciType: String, block: Closure[_]): Unit = spec.child(ci, name, ciType, block)
  def embeddedDeployable(name: String, ciType: String, block: Closure[_]): ConfigurationItem = spec.child(ci, name, ciType, block)
}

/** A `define` block: environments and dictionaries in its environments directory, infrastructure in its infrastructure directory. */
class DefinitionSpec(@BeanProperty val forDirectories: ForDirectories) extends Spec {
  @BeanProperty val environments = new util.ArrayList[Environment]
  @BeanProperty val dictionaries = new util.ArrayList[ConfigurationItem]
  @BeanProperty val infrastructures = new util.ArrayList[ConfigurationItem]

  private def in(dir: DirectorySpec, key: String, name: String) =
    Option(dir).getOrElse(throw new IllegalArgumentException(s"$name needs define($key: ...)")).getId + "/" + name

  def environment(name: String, block: Closure[_]): Unit = ci(environments, "udm.Environment", in(forDirectories.getForEnvironments, "forEnvironments", name), block)
  def dictionary(name: String, entries: util.Map[String, String], block: Closure[_]): Unit =
    ci(dictionaries, "udm.Dictionary", in(forDirectories.getForEnvironments, "forEnvironments", name), block).setProperty("entries", entries)
  def dictionary(name: String, entries: util.Map[String, String]): Unit = dictionary(name, entries, null)
  def infrastructure(name: String, ciType: String, block: Closure[_]): Unit = ci(infrastructures, ciType, in(forDirectories.getForInfrastructure, "forInfrastructure", name), block)
  override private[deployfile] def child(parent: ConfigurationItem, name: String, ciType: String, block: Closure[_]) =
    ci(infrastructures, ciType, parent.getId + "/" + name, block)

  /** The CI of this definition with the id, or null. */
  def findCi(id: String): ConfigurationItem = DeployfileUtils.findFromDefinitionSpec(id)(this).orNull
}

/** A `deploy`/`provision` block: the application, the version and its deployables, and where it goes. */
class ApplicationSpec(versionType: String, options: util.Map[String, String], name: String, versionName: String) extends Spec {
  @BeanProperty val directory: DirectorySpec = Option(options.get("directory")).map(new DirectorySpec(_, null)).orNull
  @BeanProperty val targetEnvironment: String = options.get("environment")
  @BeanProperty val ci: Application = Type.valueOf("udm.Application").getDescriptor.newInstance(Option(directory).fold("Applications")(_.getId) + "/" + name)
  @BeanProperty val version: Version = Type.valueOf(versionType).getDescriptor.newInstance(ci.getId + "/" + versionName)
  @BeanProperty val deployables = new util.ArrayList[Deployable]
  @BeanProperty val embeddedDeployables = new util.ArrayList[ConfigurationItem]
  @BeanProperty val templates = new util.ArrayList[ConfigurationItem]
  @BeanProperty val relRefs = new util.ArrayList[CiRef]
  @BeanProperty val deployfileArtifacts = new util.ArrayList[File]
  version.setApplication(ci)

  /** Properties written in the block are the version's. */
  def propertyMissing(name: String, value: AnyRef): Unit = assign(version, name, value)
  def deployable(name: String, ciType: String, block: Closure[_]): Unit = version.getDeployables.add(ci(deployables, ciType, version.getId + "/" + name, block))
  def template(name: String, ciType: String, block: Closure[_]): Unit = ci(templates, ciType, version.getId + "/" + name, block)
  override private[deployfile] def child(parent: ConfigurationItem, name: String, ciType: String, block: Closure[_]) =
    ci(embeddedDeployables, ciType, parent.getId + "/" + name, block)

  override protected def add(ref: CiRef): Unit =
    if (!ref.relative) super.add(ref) else if (!relRefs.contains(ref)) { ref.setId(if (ref.getId.isEmpty) version.getId else version.getId + "/" + ref.getId); relRefs.add(ref) }
  override protected def uploaded(file: File): Unit = deployfileArtifacts.add(file)
}
