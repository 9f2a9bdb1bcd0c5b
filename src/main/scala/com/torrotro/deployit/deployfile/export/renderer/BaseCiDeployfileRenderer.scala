/*
 * Turns a configuration item's properties into Deployfile text. renderProperties first keeps the
 * descriptors that pass shouldRender, then renderProperty picks a StandardPrinter helper by
 * property kind, and the results are joined with newlines. Empty collections and maps yield None
 * and are left out. Password-flagged strings go through asEncrypted, CI values through printRef of
 * their id, and dates through one shared UTC formatter.
 */
package com.torrotro.deployit.deployfile.export.renderer

import java.text.SimpleDateFormat
import java.util.{ Collection => JCollection, Date, Map => JMap, TimeZone }

import com.torrotro.deployit.deployfile.export.printer.StandardPrinter._
import com.torrotro.deployit.plugin.api.reflect.{ PropertyDescriptor, PropertyKind }
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact

trait BaseCiDeployfileRenderer {
  def renderProperties(props: List[PropertyDescriptor], ci: ConfigurationItem): String = {
    props.
      filter(shouldRender(ci)).
      flatMap(renderProperty(ci)).
      mkString("\n")
  }

  /**
   * Each branch reads the value with pd.get(ci) and casts it to the kind's Java type; shouldRender
   * has already excluded null values. A kind with no branch emits a comment line instead of
   * failing.
   */
  def renderProperty(ci: ConfigurationItem)(pd: PropertyDescriptor): Option[String] = pd.getKind match {
    case PropertyKind.CI =>
      Some(printProperty(pd.getName, renderCiValue(pd)(pd.get(ci).asInstanceOf[ConfigurationItem])))
    case PropertyKind.DATE =>
      Some(printProperty(pd.getName, formatDate(pd.get(ci).asInstanceOf[Date])))
    case PropertyKind.BOOLEAN =>
      Some(printProperty(pd.getName, pd.get(ci)))
    case PropertyKind.ENUM =>
      Some(printProperty(pd.getName, formatEnum(pd.get(ci).asInstanceOf[Enum[_]])))
    case PropertyKind.INTEGER =>
      Some(printProperty(pd.getName, pd.get(ci)))
    case PropertyKind.STRING =>
      renderString(ci, pd)
    case PropertyKind.SET_OF_STRING =>
      renderStringCollection(pd.getName, renderString(pd.isPassword))(pd.get(ci).asInstanceOf[JCollection[String]])
    case PropertyKind.LIST_OF_STRING =>
      renderStringCollection(pd.getName, renderString(pd.isPassword))(pd.get(ci).asInstanceOf[JCollection[String]])
    case PropertyKind.MAP_STRING_STRING =>
      renderStringMap(pd.getName, renderString(pd.isPassword))(pd.get(ci).asInstanceOf[JMap[String, String]])
    case PropertyKind.LIST_OF_CI =>
      renderCiCollection(pd.get(ci).asInstanceOf[JCollection[ConfigurationItem]], pd)
    case PropertyKind.SET_OF_CI =>
      renderCiCollection(pd.get(ci).asInstanceOf[JCollection[ConfigurationItem]], pd)
    case _ => Some(s"// no Deployfile renderer found for property '${pd.getName}' of type '${ci.getType}'")
  }

  /**
   * For a SourceArtifact whose fileUri counts as local, printArtifact gets the artifact file's
   * name rather than the URI. Every other string property prints its value's toString.
   */
  private def renderString(ci: ConfigurationItem, pd: PropertyDescriptor): Option[String] = ci match {
    case artifact: SourceArtifact if isLocalFileUri(ci, pd) =>
      Some(printArtifact(pd.getName, renderString(pd.isPassword)(artifact.getFile.getName)))
    case _ =>
      Some(printProperty(pd.getName, renderString(pd.isPassword)(pd.get(ci).toString)))
  }

  /**
   * Shared by single strings, collections and map values, so the password flag decides encryption
   * for every element.
   */
  def renderString(isPassword: Boolean)(value: String): String = {
    if (isPassword) asEncrypted(value) else string(value)
  }

  /**
   * Ignores pd and prints only a reference to the item's id. Both single CI properties and CI
   * collections go through this method.
   */
  def renderCiValue(pd: PropertyDescriptor)(ci: ConfigurationItem): String = {
    printRef(ci.getId)
  }

  /**
   * An empty collection returns None, so the property is omitted rather than printed with no
   * items.
   */
  private def renderCiCollection(items: JCollection[ConfigurationItem], pd: PropertyDescriptor): Option[String] = {
    if (items.isEmpty) {
      None
    } else {
      Some(printCiCollectionProperty(pd.getName, items, renderCiValue(pd)))
    }
  }

  private def renderStringMap(propertyName: String, renderer: String => String)(items: JMap[String, String]): Option[String] = {
    if (items.isEmpty) None
    else
      Some(printMapStringStringProperty(propertyName, items, renderer))
  }

  private def renderStringCollection(propertyName: String, renderer: String => String)(items: JCollection[String]): Option[String] = {
    if (items.isEmpty) None
    else Some(printCollectionProperty(propertyName, items, renderer))
  }

  /**
   * A property is kept only if its category is not "internal", it is not hidden, its value is
   * non-null and its value differs from the default by equals. For example, a boolean still at its
   * default value is skipped.
   */
  protected def shouldRender(ci: ConfigurationItem)(pd: PropertyDescriptor): Boolean = {
    val isNotInternal = "internal" != pd.getCategory
    val isNotHidden = !pd.isHidden
    val isNotNull = pd.get(ci) != null
    val hasNonDefaultValue = pd.get(ci) != pd.getDefaultValue

    isNotInternal && isNotHidden && isNotNull && hasNonDefaultValue
  }

  /**
   * Holds only for the property named fileUri when its value is null, empty or starts with
   * "internal:". For example, "internal:abc" gives true, and any other prefix gives false.
   */
  private def isLocalFileUri(ci: ConfigurationItem, pd: PropertyDescriptor): Boolean = {
    if (pd.getName == "fileUri") {
      val fileUri = ci.getProperty[String]("fileUri")
      fileUri == null || fileUri.isEmpty || fileUri.startsWith("internal:")
    } else {
      false
    }
  }

  /**
   * Quoted parts of the pattern are literal and doubled quotes become single quotes. The output
   * therefore has the form date('yyyy-MM-ddTHH:mm:ss'), fixed to UTC so it does not depend on the
   * server's zone.
   */
  val sdf = {
    val f = new SimpleDateFormat("'date'(''yyyy-MM-dd'T'HH:mm:ss'')")
    f.setTimeZone(TimeZone.getTimeZone("UTC"))
    f
  }

  /**
   * SimpleDateFormat keeps mutable state, so the shared instance is locked while formatting.
   */
  private def formatDate(date: Date) = sdf.synchronized { sdf.format(date) }

  /**
   * Produces the declaring class's name, a dot and the constant's name. For example, constant FOO
   * of class a.b.E gives a.b.E.FOO.
   */
  def formatEnum(value: Enum[_]) = value.getDeclaringClass.getName + "." + value.name()
}
