/*
 * Writes a ConfigurationItem as a Jackson JSON object holding an object id, a "type" field and one
 * field per non-transient property, shaped by its PropertyKind. serialize gives writeCi a callback
 * that walks the property descriptors. writeCi either writes the CI as a bare id or opens the
 * object, writes id and type, then runs the callback. getValue reads each property first, dropping
 * nulls and passing passwords, string collections and maps through passwordEncrypter.
 */
package com.torrotro.deployit.repository.sql.json

import java.util.{Collection => JCollection, List => JList, Map => JMap}

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind._
import com.fasterxml.jackson.databind.ser.impl.ObjectIdWriter
import com.torrotro.deployit.core._
import com.torrotro.deployit.plugin.api.reflect.{PropertyDescriptor, PropertyKind}
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.repository.StringValueConverter._
import com.torrotro.deployit.repository.sql.base.SqlUtils
import com.torrotro.deployit.repository.sql.base.forAllNonTransientProperties
import com.torrotro.deployit.util.PasswordEncrypter

/**
 * ciIdWriter is used both to write a repeated CI as its id and to write the id field of a CI
 * written in full.
 */
class ConfigurationItemSerializer(passwordEncrypter: PasswordEncrypter, ciIdWriter: ObjectIdWriter) extends JsonSerializer[ConfigurationItem] {

  override def serialize(ci: ConfigurationItem, gen: JsonGenerator, serializers: SerializerProvider): Unit = {
    writeCi(ci, () => {
      forAllNonTransientProperties(ci.getType) { pd =>
          // getValue returns None for a null property, so that property produces no field at all.
          for (value <- getValue(ci, pd)) {
            val propertyName = pd.getName

            pd.getKind match {
              case PropertyKind.BOOLEAN =>
                // The value is cast straight to Boolean, so any other runtime type fails here with
                // a ClassCastException.
                gen.writeBooleanField(propertyName, value.asInstanceOf[Boolean])

              case PropertyKind.CI =>
                value match {
                  case null => // skip
                  case ci: ConfigurationItem =>
                    gen.writeFieldName(propertyName)
                    // A referenced CI gets an empty callback, so it appears as either its id or an
                    // object holding only id and type, never its own properties.
                    writeCi(ci, () => (), serializers, gen)
                  case _ => throw new IllegalStateException("Cannot serialize CI type property not referencing CI.")
                }

              case PropertyKind.DATE =>
                gen.writeFieldName(propertyName)
                writeObject(value, serializers, gen)

              case PropertyKind.ENUM | PropertyKind.STRING =>
                gen.writeStringField(propertyName, value.toString)

              case PropertyKind.INTEGER =>
                // Every INTEGER value is widened to long, e.g. an Integer 7 is written as the
                // number 7.
                gen.writeNumberField(propertyName, value.asInstanceOf[Number].longValue())

              case PropertyKind.LIST_OF_CI | PropertyKind.SET_OF_CI =>
                val collection = value.asInstanceOf[JCollection[ConfigurationItem]]
                // Empty collections are omitted rather than written as [], so an empty collection
                // and a null one give the same JSON.
                if (!collection.isEmpty) {
                  gen.writeFieldName(propertyName)
                  gen.writeStartArray()

                  // Elements go through writeObject, the provider's serializer for each element's
                  // class, not through writeCi.
                  collection.forEach(x => writeObject(x, serializers, gen))

                  gen.writeEndArray()
                }

              case PropertyKind.LIST_OF_STRING | PropertyKind.SET_OF_STRING =>
                val collection = value.asInstanceOf[JCollection[String]]
                if (!collection.isEmpty) {
                  gen.writeFieldName(propertyName)
                  gen.writeStartArray()

                  collection.forEach(gen.writeString(_))

                  gen.writeEndArray()
                }

              case PropertyKind.MAP_STRING_STRING =>
                val map = value.asInstanceOf[JMap[String, String]]
                if (!map.isEmpty) {
                  gen.writeFieldName(propertyName)
                  gen.writeStartObject()

                  map.entrySet().forEach(entry => gen.writeStringField(entry.getKey, entry.getValue))

                  gen.writeEndObject()
                }
            }
          }
      }
    }, serializers, gen)
  }

  private def getValue(ci: ConfigurationItem, pd: PropertyDescriptor): Option[AnyRef] = {
    Option(pd.get(ci)).map { value =>
      pd.getKind match {
        // The JSON holds the output of ensureEncrypted, not the raw password string.
        case PropertyKind.STRING if pd.isPassword =>
          passwordEncrypter.ensureEncrypted(value.toString)

        case PropertyKind.SET_OF_STRING =>
          // Either an existing SetOfStringView is reused or a plain java.util.Set is wrapped; any
          // other type fails at the cast.
          val set = value match {
            case x: SetOfStringView => x
            case x => SetOfStringView.from(x.asInstanceOf[java.util.Set[String]])
          }
          // encrypt runs only for password properties; the wrapped result then goes through
          // SqlUtils.apply with valueToString, and that is what serialize writes.
          val encryptedSet = if (pd.isPassword) set.encrypt() else set
          SqlUtils.apply(encryptedSet.getWrapped, valueToString(passwordEncrypter))

        case PropertyKind.LIST_OF_STRING =>
          val list = value match {
            case x: ListOfStringView => x
            case x => ListOfStringView.from(x.asInstanceOf[JList[String]])
          }
          val encryptedList = if (pd.isPassword) list.encrypt() else list
          SqlUtils.apply(encryptedList.getWrapped, valueToString(passwordEncrypter))

        case PropertyKind.MAP_STRING_STRING =>
          val map = value match {
            case x: MapStringStringView => x
            case x => MapStringStringView.from(x.asInstanceOf[JMap[String, String]])
          }
          val encryptedMap = if (pd.isPassword) map.encrypt() else map
          SqlUtils.apply(encryptedMap.getWrapped, valueToString(passwordEncrypter))
        // ENUM, BOOLEAN, CI, DATE, INTEGER and non-password STRING values pass through unchanged.
        case _ => value
      }
    }
  }

  // A CI that was already written is emitted as a reference to its id; otherwise it is written in full.
  private def writeCi(ci: ConfigurationItem, properties: () => Unit, serializers: SerializerProvider, gen: JsonGenerator): Unit = {
    val objectId = serializers.findObjectId(ci, ConfigurationItemObjectIdGenerator)
    if (!objectId.writeAsId(gen, serializers, ciIdWriter)) {
      gen.writeStartObject()
      // generateId must run before writeAsField, which writes the id just made; it also makes any
      // later occurrence of this CI, including cycles, come out as that id.
      objectId.generateId(ci)
      objectId.writeAsField(gen, serializers, ciIdWriter)
      gen.writeStringField("type", ci.getType.toString)

      properties.apply()

      gen.writeEndObject()
    }
  }

  private def writeObject(value: AnyRef, serializers: SerializerProvider, gen: JsonGenerator) =
    serializers.findValueSerializer(value.getClass).serialize(value, gen, serializers)
}
