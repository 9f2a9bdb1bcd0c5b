/*
 * Turns a Version configuration item into deployfile text. renderTyped stores the version id in a
 * thread-local, then renders the deployables, the templates and the orchestrator and
 * applicationDependencies properties, and joins the non-empty sections with newlines.
 * renderCiValue prints contained list or set children inline with their own properties. It prints
 * any other CI value as a reference, which is relative when it points at or under the version held
 * in the thread-local.
 */
package com.torrotro.deployit.deployfile.export.renderer

import com.torrotro.deployit.deployfile.export.printer.StandardPrinter.{printDeployable, _}
import com.torrotro.deployit.plugin.api.reflect.PropertyKind
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor
import com.torrotro.deployit.plugin.api.udm.{ConfigurationItem, Version}
import org.springframework.stereotype.Component

@Component
class VersionDeployfileRenderer extends BaseTypedCiDeployfileRenderer[Version] {

  /**
   * Skips the checksum and placeholders properties for deployables and embedded children;
   * templates keep all their properties.
   */
  def ignored: (PropertyDescriptor) => Boolean = pd => List("checksum", "placeholders").contains(pd.getName)

  /**
   * Holds the id of the version being rendered on the current thread. renderTyped sets it, and printRefOrRelativeRef
   * reads it, so it is only meaningful during a renderTyped call.
   */
  private val currentVersion = new ThreadLocal[String]

  def version: String = currentVersion.get

  def version_=(value: String): Unit = currentVersion.set(value)

  override def renderCiValue(pd: PropertyDescriptor)(ci: ConfigurationItem): String = {

    // True only for a containment property holding a list or set of CIs, so those children are
    // printed in full instead of referenced.
    lazy val isEmbedded = pd.isAsContainment && (pd.getKind == PropertyKind.LIST_OF_CI || pd.getKind == PropertyKind.SET_OF_CI)

    if (isEmbedded) printEmbeddedDeployable(ci.getName, ci.getType.toString)(renderProperties(allProps(ci).filterNot(ignored), ci)) else printRefOrRelativeRef(ci)
  }

  // References inside the currently rendered version are printed relative to it
  private def printRefOrRelativeRef(ci: ConfigurationItem): String = {
    // Example: with version "A/v1", id "A/v1/f" gives relative path "f" and id "A/v1" gives "". Id
    // "A/v1x" fails the "/" check, so it gets a full reference.
    if (ci.getId == version || ci.getId.startsWith(version + "/")) {
      val relativePath = if (ci.getId == version) "" else ci.getId drop (version.length + 1)
      printRelRef(relativePath)
    }
    else printRef(ci.getId)
  }

  override def renderTyped(ci: Version): String = {
    // Set before any child is rendered, because printRefOrRelativeRef reads it.
    version = ci.getId
    // None when the type lacks the property; the section is then omitted.
    val deployables = allProps(ci).find(pd => List("deployables").contains(pd.getName))
    val templates = allProps(ci).find(pd => List("templates").contains(pd.getName))
    val properties = allProps(ci).filter(pd => List("orchestrator", "applicationDependencies").contains(pd.getName))
    List(renderDeployables(deployables, ci),
      renderTemplates(templates, ci),
      Some(renderProperties(properties, ci))).collect {
      // Skips absent or empty sections so that no blank lines are joined in.
      case Some(string) if !string.isEmpty => string
    }.mkString("\n")
  }

  private def renderDeployables(deployables: Option[PropertyDescriptor], ci: ConfigurationItem): Option[String] = {
    def renderChild(ci: ConfigurationItem): String = {
      printDeployable(ci.getName, ci.getType.toString)(renderProperties(allProps(ci).filterNot(ignored), ci))
    }

    // Casts the property value to a Java collection of child CIs and renders each child with
    // renderChild.
    deployables map { cis => printDeployablesStructure(cis.get(ci).asInstanceOf[java.util.Collection[ConfigurationItem]])(renderChild) }
  }

  private def renderTemplates(templates: Option[PropertyDescriptor], ci: ConfigurationItem): Option[String] = {
    def renderChild(ci: ConfigurationItem): String = {
      printTemplate(ci.getName, ci.getType.toString)(renderProperties(allProps(ci), ci))
    }

    templates map { cis => printTemplateStructure(cis.get(ci).asInstanceOf[java.util.Collection[ConfigurationItem]])(renderChild) }
  }
}
