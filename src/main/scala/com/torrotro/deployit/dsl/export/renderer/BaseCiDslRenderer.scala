/*
 * Turns a configuration item's property values into DSL text, with one printed property per line
 * joined by newlines. renderProperties keeps only the descriptors that pass shouldRender, and
 * renderProperty then formats each one by its kind before handing it to StandardPrinter. Empty
 * collections and maps come back as None and produce no output. One shared date formatter is
 * locked around each use.
 */
package com.torrotro.deployit.dsl.export.renderer

import java.util.Date

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor
import java.text.SimpleDateFormat
import java.util.TimeZone
import com.torrotro.deployit.plugin.api.reflect.PropertyKind
import com.torrotro.deployit.dsl.export.printer.StandardPrinter

trait BaseCiDslRenderer {

  def renderProperties(ci: ConfigurationItem, props: List[PropertyDescriptor]): String = {
    // flatten drops the None results, so an empty list, set or map property adds no line at all.
    props.filter(shouldRender(ci)).map(renderProperty(ci)).flatten.mkString("\n")
  }

  /**
   * Each case casts pd.get(ci) to the type its kind implies; null values are excluded only when
   * called through renderProperties. Kinds without a case become a DSL comment line rather than
   * being dropped.
   */
  def renderProperty(ci: ConfigurationItem)(pd: PropertyDescriptor): Option[String] = pd.getKind match {
    case PropertyKind.DATE => Some(StandardPrinter.printProperty(pd.getName, formatDate(pd.get(ci).asInstanceOf[Date])))
    case PropertyKind.BOOLEAN => Some(StandardPrinter.printProperty(pd.getName, pd.get(ci)))
    case PropertyKind.ENUM => Some(StandardPrinter.printProperty(pd.getName, formatEnum(pd.get(ci).asInstanceOf[Enum[_]])))
    case PropertyKind.INTEGER => Some(StandardPrinter.printProperty(pd.getName, pd.get(ci)))
    // Password properties go through asEncrypted instead of being printed as a plain string
    // literal.
    case PropertyKind.STRING => Some(StandardPrinter.printProperty(pd.getName, renderString(pd.isPassword)(pd.get(ci).toString)))
    case PropertyKind.CI => Some(StandardPrinter.printProperty(pd.getName, renderCiValue(pd.get(ci).asInstanceOf[ConfigurationItem])))
    case PropertyKind.LIST_OF_CI => renderCiCollection(pd.getName)(pd.get(ci).asInstanceOf[java.util.Collection[ConfigurationItem]])
    case PropertyKind.SET_OF_CI => renderCiCollection(pd.getName)(pd.get(ci).asInstanceOf[java.util.Collection[ConfigurationItem]])
    case PropertyKind.SET_OF_STRING =>
      renderStringCollection(pd.getName, renderString(pd.isPassword))(pd.get(ci).asInstanceOf[java.util.Collection[String]])
    case PropertyKind.LIST_OF_STRING =>
      renderStringCollection(pd.getName, renderString(pd.isPassword))(pd.get(ci).asInstanceOf[java.util.Collection[String]])
    case PropertyKind.MAP_STRING_STRING =>
      renderStringMap(pd.getName, renderString(pd.isPassword))(pd.get(ci).asInstanceOf[java.util.Map[String, String]])
    case _ => Some("// no DSL renderer found for property '" + pd.getName + "' of type '" + ci.getType + "'")
  }


  /**
   * Curried so that renderString(pd.isPassword) can be passed as the per-element renderer for
   * string collections and maps.
   */
  def renderString(isPassword: Boolean)(value: String) = {
    if (isPassword) asEncrypted(value) else StandardPrinter.string(value)
  }

  def renderCiValue(ci: ConfigurationItem) = StandardPrinter.printRef(ci.getId)

  private def renderStringMap(propertyName: String, renderer: String => String)(items: java.util.Map[String, String]) = {
    if (items.isEmpty) None
    else Some(StandardPrinter.printMapStringStringProperty(propertyName, items, renderer))
  }

  private def renderStringCollection(propertyName: String, renderer: String => String)(items: java.util.Collection[String]) = {
    if (items.isEmpty) None
    else Some(StandardPrinter.printCollectionProperty(propertyName, items, renderer))
  }

  def renderCiCollection(property: String)(items: java.util.Collection[ConfigurationItem]) = {
    if (items.isEmpty) None
    else Some(StandardPrinter.printCollectionProperty(property, items, renderCiValue))
  }

  /**
   * Skips internal-category, hidden and null properties, and any value equal (by equals) to its
   * descriptor's default, so only non-default values are exported.
   */
  protected def shouldRender(ci: ConfigurationItem)(pd: PropertyDescriptor) =
    pd.getCategory() != "internal" && !pd.isHidden() && pd.get(ci) != null && pd.get(ci) != pd.getDefaultValue()

  // Dates are written as DSL date literals in UTC
  val sdf = new SimpleDateFormat("'date'(''yyyy-MM-dd'T'HH:mm:ss'')")
  // Set once at construction so output is UTC whatever the JVM default zone; new Date(0) formats
  // as date('1970-01-01T00:00:00').
  sdf.setTimeZone(TimeZone.getTimeZone("UTC"))

  /**
   * SimpleDateFormat holds mutable state and is not thread-safe, so each format call locks the
   * shared instance.
   */
  private def formatDate(date: Date) = sdf.synchronized { sdf.format(date) }

  /**
   * For a constant RED of an enum com.x.Color, this yields com.x.Color.RED.
   */
  def formatEnum(value: Enum[_]): String = value.getDeclaringClass.getCanonicalName + "." + value.name()
}
