/*
 * Turns JCR nodes holding versions of a configuration item into JSON history records, and inserts
 * one row per node through the history repository. migrate looks up the item's primary key and
 * reads the change date and user for each node, with fallbacks. It then calls toJson, which
 * streams one JSON object through a Jackson generator. The writer classes share that generator and
 * a set of ids already written, so within one record a CI appears as a full object the first time
 * and as a bare id string after that. Known types are written by the property kind in their
 * descriptor, and unknown types by the raw JCR property type.
 */
package com.torrotro.deployit.migration.history

import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.GregorianCalendar

import com.fasterxml.jackson.core.{JsonFactory, JsonGenerator}
import com.fasterxml.jackson.databind.ObjectMapper
import com.torrotro.deployit.jcr.JcrUtils
import com.torrotro.deployit.plugin.api.reflect.{PropertyDescriptor, PropertyKind, Type}
import com.torrotro.deployit.repository.sql.base.{forAllNonTransientProperties, parentPath, pathToId}
import com.torrotro.deployit.security.sql.CiResolver
import grizzled.slf4j.Logging
import javax.jcr.{ItemNotFoundException, Node, Property, PropertyType, Session, Value}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import scala.collection.mutable

@Component
class HistoryMigrator(@Autowired historyMigrationRepository: HistoryMigrationRepository,
																		@Autowired ciResolver: CiResolver) extends Logging {
	/**
	 * Used only for DATE-kind properties: millisecond precision with a numeric zone offset such as
	 * +0100.
	 */
	final val DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")

	import HistoryMigrator._

	/**
	 * Every node becomes its own history row under the same pk, in the order given. A missing
	 * $lastModified falls back to the epoch calendar, and a missing $creatingUser falls back to
	 * "<system>".
	 */
	def migrate(session: Session, id: String, nodes: Node*): Unit = {
		val pk = ciResolver.getPkFromId(id)
		nodes.foreach { node =>
			val changedAt = getProperty(node, "$lastModified").map(_.getDate).getOrElse(DEFAULT_DATE)
			val changedBy = getProperty(node, "$creatingUser").map(_.getString).getOrElse(DEFAULT_USER)
			val json = toJson(session, id, node)
			historyMigrationRepository.insert(pk, changedAt, changedBy, json)
		}
	}

	private def getProperty(node: Node, property: String) = {
		// Checking hasProperty first turns an absent property into None instead of the
		// PathNotFoundException that JCR's getProperty raises.
		if (node.hasProperty(property)) {
			Some(node.getProperty(property))
		} else {
			None
		}
	}

	private def toJson(implicit session: Session, id: String, node: Node): String = {
		val writer = new StringWriter()
		val generator = new JsonFactory(new ObjectMapper()).createGenerator(writer)
		// A new set for each record, so repeated CIs are collapsed only within one JSON document,
		// not across rows.
		val knownCIs = mutable.Set[String]()

		writeJson(id, node, generator, knownCIs, session) { ciType ⇒
			val migrator =
				// An unregistered type has no descriptor, so its properties can only be written
				// from their raw JCR types.
				if (ciType.exists()) {
					new KnownTypeHistoryMigrator(ciType)
				} else {
					logger.debug(s"Unknown type found: '$ciType', possible data loss.")
					new UnknownTypeHistoryMigrator()
				}

			migrator.writeProperties(id, node, generator, knownCIs, session)
		}
		// The generator buffers its output; without the flush, the writer may hold a truncated
		// document.
		generator.flush()
		writer.toString
	}

	// Writes a CI once as a full object; later occurrences are written as the id only
	private def writeJson(id: String, node: Node, generator: JsonGenerator, knownCIs: mutable.Set[String], session: Session)(properties: (Type) => Unit) {
		if (knownCIs.contains(id)) {
			generator.writeString(id)
		} else {
			generator.writeStartObject()
			generator.writeStringField("id", id)
			// The id is recorded before the properties are written, so a reference that leads back
			// to this CI writes only its id instead of recursing without end.
			knownCIs.add(id)
			val ciType = getType(node)
			generator.writeStringField("type", ciType.toString)
			// Nested calls pass a no-op callback, so referenced CIs carry only id and type.
			properties(ciType)
			generator.writeEndObject()
		}
	}

	/**
	 * Writes every stored property with awareness of its kind, then adds containment fields
	 * derived from the node tree, which are not stored as properties.
	 */
	class KnownTypeHistoryMigrator(ciType: Type) extends UnknownTypeHistoryMigrator {
		override def writeProperties(id: String, node: Node, generator: JsonGenerator, knownCIs: mutable.Set[String], session: Session): Unit = {
			super.writeProperties(id, node, generator, knownCIs, session)
			writeAsContainementProperties(id, ciType, node, generator, knownCIs, session)
		}

		private def writeAsContainementProperties(id: String, ciType: Type, node: Node, generator: JsonGenerator, knownCIs: mutable.Set[String], session: Session): Unit = {
			forAllNonTransientProperties(ciType) { (prop: PropertyDescriptor) ⇒
				prop.getKind match {
					case PropertyKind.CI if prop.isAsContainment ⇒
						parentPath(id) match {
							case Some(path) ⇒
								generator.writeFieldName(prop.getName)
								val parentNode =
									// A frozen node sits in version storage, where its JCR parent
									// is a version node rather than the CI's parent. The live node
									// is therefore found through frozenUuid, and its parent is
									// used.
									if (node.isNodeType("{http://www.jcp.org/jcr/nt/1.0}frozenNode")) {
										session.getNodeByIdentifier(node.getProperty("{http://www.jcp.org/jcr/1.0}frozenUuid").getString).getParent
									} else {
										node.getParent
									}
								writeJson(pathToId(path), parentNode, generator, knownCIs, session) { _ ⇒ }
							case None ⇒
								// no need to do anything; the root does not have a parent
						}

					case PropertyKind.SET_OF_CI if prop.isAsContainment ⇒
						val nodes = node.getNodes
						// The field and the array are emitted whenever the node has any children,
						// so the result is an empty array if none of them qualify.
						if (nodes.hasNext) {
							generator.writeFieldName(prop.getName)
							generator.writeStartArray()
							nodes.forEachRemaining {
								case child: Node ⇒
									// Children without a type property are skipped, because
									// getType would throw on them. So are children whose type does
									// not match the referenced type.
									if (child.hasProperty("$configuration.item.type")) {
										val childType = getType(child)
										if (childType.instanceOf(prop.getReferencedType)) {
											writeJson(s"$id/${child.getName}", child, generator, knownCIs, session) { _ ⇒ }
										}
									}
							}
							generator.writeEndArray()
						}

					case _ ⇒
				}
			}
		}

		override def writeProperty(prop: Property, generator: JsonGenerator, knownCIs: mutable.Set[String], session: Session) {
			// A property with no descriptor falls back to the generic writer, so it is still
			// exported.
			ciType.getDescriptor.getPropertyDescriptor(prop.getName) match {
				case null =>
					logger.debug(s"Unknown property ${prop.getPath} for type ${ciType.getName}")
					super.writeProperty(prop, generator, knownCIs, session)

				case pd =>
					pd.getKind match {
						// The value is parsed from its string form, so a non-numeric string throws
						// NumberFormatException. Likewise, toBoolean throws for anything other
						// than true or false.
						case PropertyKind.INTEGER => generator.writeNumber(prop.getValue.getString.toLong)
						case PropertyKind.BOOLEAN => generator.writeBoolean(prop.getValue.getString.toBoolean)
						case PropertyKind.STRING => generator.writeString(prop.getValue.getString)
						case PropertyKind.ENUM => generator.writeString(prop.getValue.getString)
						case PropertyKind.DATE => generator.writeString(DATE_FORMAT.format(prop.getValue.getDate.getTime))
						case PropertyKind.CI => writeReferenceValue(prop, prop.getValue, generator, knownCIs, session)
						case PropertyKind.LIST_OF_CI | PropertyKind.SET_OF_CI =>
							generator.writeStartArray()
							for (v <- prop.getValues) {
								writeReferenceValue(prop, v, generator, knownCIs, session)
							}
							generator.writeEndArray()
						case PropertyKind.LIST_OF_STRING | PropertyKind.SET_OF_STRING =>
							generator.writeStartArray()
							for (v <- prop.getValues) {
								generator.writeString(v.getString)
							}
							generator.writeEndArray()
						case PropertyKind.MAP_STRING_STRING =>
							generator.writeStartObject()
							for (v <- prop.getValues) {
								val str = v.getString
								// Entries are stored as "key=value" and split at the first '=':
								// "a=b=c" gives key "a" and value "b=c". Entries without '=' are
								// dropped.
								val idx = str.indexOf('=')
								if (idx > -1) {
									generator.writeStringField(str.substring(0, idx), str.substring(idx + 1))
								}
							}
							generator.writeEndObject()
					}
			}
		}
	}

	class UnknownTypeHistoryMigrator extends HistoryPropertiesMigrator {
		def writeProperty(prop: Property, generator: JsonGenerator, knownCIs: mutable.Set[String], session: Session) {
			// Multi-valued properties become arrays. REFERENCE values turn into nested CIs, and
			// everything else is written as a string.
			if (prop.isMultiple) {
				generator.writeStartArray()
				for (v <- prop.getValues)
					writePropertyValue(prop, v, generator, knownCIs, session)
				generator.writeEndArray()
			} else {
				writePropertyValue(prop, prop.getValue, generator, knownCIs, session)
			}
		}

		def writePropertyValue(prop: Property, value: Value, generator: JsonGenerator, knownCIs: mutable.Set[String], session: Session): Unit = {
			prop.getType match {
				case PropertyType.REFERENCE => writeReferenceValue(prop, value, generator, knownCIs, session)
				case _ => generator.writeString(value.getString)
			}
		}
	}

	abstract class HistoryPropertiesMigrator extends Logging {
		def writeProperty(prop: Property, generator: JsonGenerator, knownCIs: mutable.Set[String], session: Session): Unit

		def writeProperties(id: String, node: Node, generator: JsonGenerator, knownCIs: mutable.Set[String], session: Session): Unit = {
			JcrUtils.forEachNonJcrProperty(node, (prop: Property) ⇒ {
				generator.writeFieldName(prop.getName)
				writeProperty(prop, generator, knownCIs, session)
			})
		}

		def writeReferenceValue(prop: Property, value: Value, generator: JsonGenerator, knownCIs: mutable.Set[String], session: Session): Unit = {
			try {
				val propertyNode = session.getNodeByIdentifier(value.getString)
				// The CI id is derived from the referenced node's path, not from its identifier.
				writeJson(pathToId(propertyNode.getPath), propertyNode, generator, knownCIs, session) { _ ⇒ }
			} catch {
				case e: ItemNotFoundException =>
					logger.warn(s"Cannot find node referenced by ${prop.getPath}, ignoring value.")
					// Writing null keeps a single field's name paired with a value. Inside an
					// array nothing is written, so the missing element is just left out.
					if (!prop.isMultiple) {
						generator.writeNull()
					}
			}
		}
	}
}

object HistoryMigrator {
	/**
	 * Epoch milliseconds zero, in the JVM's default time zone.
	 */
	final val DEFAULT_DATE: GregorianCalendar = {
		val calendar: GregorianCalendar = new GregorianCalendar
		calendar.setTimeInMillis(0L)
		calendar
	}
	final val DEFAULT_USER: String = "<system>"

	/**
	 * Throws if the node has no $configuration.item.type property.
	 */
	def getType(node: Node): Type = Type.valueOf(node.getProperty("$configuration.item.type").getString)
}
