/*
 * Shared helpers for the Azure plugin that read configuration-item properties and Jython object
 * attributes as Java values, plus a builder for an azure.Cloud item. Each typed attribute reader
 * looks the attribute up with __findattr__. It returns the converted value when the Python type
 * matches, returns the default when the attribute is absent or its string form is "None", and
 * otherwise throws IllegalStateException. getAzureCloudFromPyObject uses these readers to copy
 * every credential and proxy field.
 */
package com.torrotro.deployit.plugin

import java.util

import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import org.python.core._

package object azure {

  val DIR_APP_SERVICE_PRINCIPAL_AUTH = "directory-application-and-service-principal"
  val AD_USER_PASSWORD_AUTH = "active-directory-user-password"

  /**
   * Returns default when getProperty yields null; when default is omitted, T must be a type that a
   * String ("") can satisfy.
   */
  def getCIProperty[T](ci: ConfigurationItem, property: String, default: T = "") = Option(ci.getProperty[T](property)).getOrElse(default)

  def getPyObjectStringAttr[A <: PyObject](obj: A, attrName: String, defaultValue: String = null): String = {
    obj.__findattr__(attrName) match {
      // An empty Python string also yields defaultValue, so name="" with no default gives null.
      case value: PyString => if (value.asString().isEmpty) defaultValue else value.asString()
      case value: PyObject => if (value.toString eq "None") defaultValue else throw new IllegalStateException(s"Attribute '$attrName' is not a String.")
      // A missing attribute makes __findattr__ return null, which matches no type pattern and
      // lands here.
      case _ => defaultValue
    }
  }

  def getPyObjectBooleanAttr(obj: PyObject, attrName: String, defaultValue: Boolean = false): Boolean = {
    obj.__findattr__(attrName) match {
      case value: PyBoolean => value.getBooleanValue
      case value: PyObject => if (value.toString eq "None") defaultValue else throw new IllegalStateException(s"Attribute '$attrName' is not a Boolean.")
      case _ => defaultValue
    }
  }

  /**
   * Default arguments are evaluated per call, so each call without one gets a fresh empty HashMap.
   */
  def getPyObjectMapStringStringAttr(obj: PyObject, attrName: String, defaultValue: util.Map[String, String] = new util.HashMap[String, String]()): util.Map[String, String] = {
    obj.__findattr__(attrName) match {
      case value: PyDictionary =>
        val tags = new util.HashMap[String, String]()
        value.getMap.forEach {
          // Keys and values are stringified with toString; if two keys share a string form, the
          // later entry overwrites the earlier.
          case (k, v) => tags.put(k.toString, v.toString)
        }
        tags
      case value: PyObject => if (value.toString eq "None") defaultValue else throw new IllegalStateException(s"Attribute '$attrName' is not a Map of String->String.")
      case _ => defaultValue
    }
  }

  def getPyObjectIntegerAttr(obj: PyObject, attrName: String, defaultValue: Int = 0): Int = {
    obj.__findattr__(attrName) match {
      // Only PyInteger matches; any other numeric type that is not None throws.
      case value: PyInteger => value.getValue
      case value: PyObject => if (value.toString eq "None") defaultValue else throw new IllegalStateException(s"Attribute '$attrName' is not an Integer.")
      case _ => defaultValue
    }
  }

  /**
   * No conversion: a missing attribute comes back as null.
   */
  def getPyObjectObjectAttr(obj: PyObject, attrName: String): PyObject = obj.__findattr__(attrName)

  def getAzureCloudFromPyObject(pyCloud: PyObject) : ConfigurationItem = {
    // Missing Python attributes become null strings, verifySSL false and proxyPort 0 on the new
    // item.
    val cloud = Type.valueOf("azure.Cloud").getDescriptor.newInstance(getPyObjectStringAttr(pyCloud, "id"))
    cloud.setProperty("authMethod", getPyObjectStringAttr(pyCloud, "authMethod"))
    cloud.setProperty("subscriptionId", getPyObjectStringAttr(pyCloud, "subscriptionId"))
    cloud.setProperty("tenantId", getPyObjectStringAttr(pyCloud, "tenantId"))
    cloud.setProperty("clientId", getPyObjectStringAttr(pyCloud, "clientId"))
    cloud.setProperty("clientKey", getPyObjectStringAttr(pyCloud, "clientKey"))
    cloud.setProperty("userName", getPyObjectStringAttr(pyCloud, "userName"))
    cloud.setProperty("userPassword", getPyObjectStringAttr(pyCloud, "userPassword"))
    cloud.setProperty("verifySSL", getPyObjectBooleanAttr(pyCloud, "verifySSL"))
    cloud.setProperty("proxyProtocol", getPyObjectStringAttr(pyCloud, "proxyProtocol"))
    cloud.setProperty("proxyHost", getPyObjectStringAttr(pyCloud, "proxyHost"))
    cloud.setProperty("proxyPort", getPyObjectIntegerAttr(pyCloud, "proxyPort"))
    cloud.setProperty("proxyUser", getPyObjectStringAttr(pyCloud, "proxyUser"))
    cloud.setProperty("proxyPassword", getPyObjectStringAttr(pyCloud, "proxyPassword"))
    cloud
  }
}
