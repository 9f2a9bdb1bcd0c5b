/*
 * Rebuilds a ConfigurationItem from JSON with Jackson. An object token starts a full CI: its first
 * two fields give the id and the type, the type's descriptor creates the instance, and the
 * instance is bound to an object id before its properties are read. Any other token is read as an
 * id string and resolved through the same object id table. Property values are read according to
 * each descriptor's kind, and strings of password properties are passed through ensureDecrypted.
 */
package com.torrotro.deployit.repository.sql.json

import java.util.{Date, LinkedHashMap, ArrayList => JArrayList, HashSet => JHashSet}
import com.fasterxml.jackson.annotation.SimpleObjectIdResolver
import com.fasterxml.jackson.core.{JsonParser, JsonToken}
import com.fasterxml.jackson.databind.deser.impl.ReadableObjectId
import com.fasterxml.jackson.databind.ser.impl.ObjectIdWriter
import com.fasterxml.jackson.databind.{DeserializationContext, JsonDeserializer}
import com.torrotro.deployit.plugin.api.reflect.{PropertyDescriptor, PropertyKind, Type}
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.repository.sql.base.{convertList, convertMap, convertSet}
import com.torrotro.deployit.util.PasswordEncrypter

import scala.collection.convert.ImplicitConversions._

class ConfigurationItemDeserializer(passwordEncrypter: PasswordEncrypter, ciIdWriter: ObjectIdWriter) extends JsonDeserializer[ConfigurationItem] {

  override def deserialize(p: JsonParser, ctxt: DeserializationContext) = if (p.isExpectedStartObjectToken) {
    // The id must be the first field and the type the second; readNextString ignores the field
    // names, so swapping them would treat the type as the id.
    val (id, ciType) = (readNextString(p), readNextString(p))

    val descriptor = Type.valueOf(ciType).getDescriptor
    val ci = descriptor.newInstance(id).asInstanceOf[ConfigurationItem]
    // The CI is bound before its properties are read, so nested values that refer back to this id
    // resolve to this same instance.
    findObjectId(ctxt, id).bindItem(ci)

    // Each pass starts on a field name, consumes that field's value, and then steps to the next
    // field name or to END_OBJECT.
    var token: JsonToken = p.nextToken()
    while (token != JsonToken.END_OBJECT) {
      // Properties with no descriptor on the type are not set, and their values are skipped.
      val pdOpt = Option(descriptor.getPropertyDescriptor(p.getCurrentName))
      if (pdOpt.isEmpty) { p.nextToken(); p.skipChildren() }
      pdOpt foreach { pd: PropertyDescriptor =>
        p.nextToken()
        pd.getKind match {
          case PropertyKind.BOOLEAN => pd.set(ci, Boolean.box(p.getValueAsBoolean))
          case PropertyKind.CI => pd.set(ci, ctxt.readValue(p, classOf[ConfigurationItem]))
          case PropertyKind.DATE => pd.set(ci, ctxt.readValue(p, classOf[Date]))
          case PropertyKind.STRING => pd.set(ci, readStringValue(p, pd.isPassword))
          case PropertyKind.ENUM => pd.set(ci, p.getValueAsString)
          case PropertyKind.INTEGER => pd.set(ci, Integer.valueOf(p.getValueAsInt))
          // The collection readers leave the parser on the array's END_ARRAY, so the loop's
          // nextToken moves on to the next field.
          case PropertyKind.LIST_OF_CI => pd.set(ci, new JArrayList[ConfigurationItem](readCis(p, ctxt)))
          case PropertyKind.LIST_OF_STRING => pd.set(ci, convertList(new JArrayList[String](readStrings(p, pd.isPassword)), pd.isPassword, passwordEncrypter))
          case PropertyKind.MAP_STRING_STRING => pd.set(ci, convertMap(readMap(p, pd.isPassword), pd.isPassword, passwordEncrypter))
          case PropertyKind.SET_OF_CI => pd.set(ci, new JHashSet[ConfigurationItem](readCis(p, ctxt)))
          case PropertyKind.SET_OF_STRING => pd.set(ci, convertSet(new JHashSet[String](readStrings(p, pd.isPassword)), pd.isPassword, passwordEncrypter))
        }
      }
      token = p.nextToken()
    }
    ci
  } else {
    // A token that doesn't start an object is a reference, and its value is taken as the CI id.
    val id: String = p.readValueAs(classOf[String])
    findObjectId(ctxt, id).resolve().asInstanceOf[ConfigurationItem]
  }

  private def findObjectId(ctxt: DeserializationContext, id: String): ReadableObjectId =
    // All lookups go through the one generator object, so ids bound and resolved here share a
    // single table in the context.
    ctxt.findObjectId(id, ConfigurationItemObjectIdGenerator, new SimpleObjectIdResolver())

  private def readCis(p: JsonParser, ctxt: DeserializationContext): java.util.Collection[ConfigurationItem] =
    // Each nextToken steps onto an element, and readValue reads it as a full CI or as an id
    // reference. An empty array gives an empty collection.
    Iterator.continually(p.nextToken).takeWhile(_ != JsonToken.END_ARRAY).map(_ => {
      ctxt.readValue(p, classOf[ConfigurationItem])
    }).toSeq

  private def readStrings(p: JsonParser, isPassword: Boolean): java.util.Collection[String] =
    Iterator.continually(p.nextToken).takeWhile(_ != JsonToken.END_ARRAY).map(_ => {
      readStringValue(p, isPassword)
    }).toSeq

  private def readMap(p: JsonParser, isPassword: Boolean): java.util.Map[String, String] = {
    val result: java.util.Map[String, String] = new LinkedHashMap[String, String]
    var token: JsonToken = p.nextToken()
    // The loop reads name and value pairs until the closing token. For example, {"a":"x","b":"y"}
    // gives a→x then b→y, and LinkedHashMap keeps that order.
    while (token != JsonToken.END_OBJECT && token != JsonToken.END_ARRAY) {
      val key = p.getCurrentName
      p.nextToken()
      val value = readStringValue(p, isPassword)
      result.put(key, value)
      token = p.nextToken()
    }
    result
  }

  private def readStringValue(p: JsonParser, isPassword: Boolean): String = {
    var value = p.getValueAsString
    // Only password properties are passed through ensureDecrypted; all other values are returned
    // as read.
    if (isPassword) value = passwordEncrypter.ensureDecrypted(value)
    value
  }

  private def readNextString(p: JsonParser): String = {
    p.nextToken()
    p.getCurrentName
    p.nextToken()
    p.getValueAsString
  }

}
