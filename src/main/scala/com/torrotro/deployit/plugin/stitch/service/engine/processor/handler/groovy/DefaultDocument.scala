/*
 * Wraps a Jackson JsonNode so JsonPath expressions can read and edit it, and converts documents
 * between JSON, YAML and Java maps. The companion builds documents from maps, JSON text, YAML text
 * or URLs, and renders them as pretty JSON or block-style YAML. Each instance copies its node into
 * a Java map once, at construction. Two JsonPath contexts share that map, so edits from set, map,
 * delete, add, put and renameKey are seen by later reads and by getMutatedDocument. getDocument,
 * asMap, asJson and asYaml still reflect the node that was passed in.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.processor.handler.groovy

import java.net.URL

import com.fasterxml.jackson.core.`type`.TypeReference
import com.fasterxml.jackson.databind._
import com.jayway.jsonpath._
import com.torrotro.deployit.plugin.stitch.service.engine.processor.handler.groovy.MapFunction
import com.jayway.jsonpath.spi.json.JacksonJsonProvider
import org.yaml.snakeyaml.{DumperOptions, Yaml}
import org.yaml.snakeyaml.constructor.SafeConstructor

import scala.io.Source

object DefaultDocument {

  def asMap(jsonNode: JsonNode, mapper: ObjectMapper): java.util.Map[String, Object] =
    // The anonymous TypeReference subclass keeps the generic map type at runtime, so Jackson
    // builds a String-keyed map rather than a raw one.
    mapper.convertValue(jsonNode, new TypeReference[java.util.Map[String, Object]]() {})

  def asMap(document: Document, mapper: ObjectMapper): java.util.Map[String, Object] =
    asMap(document.getDocument, mapper)

  def fromMap(jsonMap: java.util.Map[_, _], mapper: ObjectMapper): Document =
    DefaultDocument(mapper.valueToTree(jsonMap), mapper)

  def fromString(jsonString: String, mapper: ObjectMapper): Document =
    DefaultDocument(mapper.readTree(jsonString), mapper)

  def fromYamlString(yamlString: String, mapper: ObjectMapper): Document =
    // SafeConstructor builds only plain maps, lists and scalars. The cast throws
    // ClassCastException when the YAML's top level is a list or a scalar.
    fromMap(new Yaml(new SafeConstructor()).load(yamlString).asInstanceOf[java.util.Map[_, _]], mapper)

  def fromUrl(url: URL, mapper: ObjectMapper): Document = {
    def readUrl(url: URL): String = {
      val s = Source.fromURL(url)
      try {
        s.mkString
      } finally {
        s.close()
      }
    }

    val content = readUrl(url)
    val file = url.getFile
    // The parser is chosen by the URL's file part: "/cfg/app.yml" is read as YAML and
    // "/cfg/app.json" as JSON. getFile keeps any query string, so "app.yaml?v=1" is read as JSON.
    if (file.endsWith(".yaml") || file.endsWith(".yml")) {
      fromYamlString(content, mapper)
    } else {
      fromString(content, mapper)
    }
  }

  def asMap(source: scala.Option[Document], mapper: ObjectMapper): java.util.Map[String, Object] = {
    source match {
      case Some(d) => asMap(d, mapper)
      // An absent document gives a new empty map rather than null, so callers can iterate over it
      // or add to it directly.
      case None => new java.util.HashMap[String, Object]()
    }
  }

  def asJson(source: Document, mapper: ObjectMapper): String = {
    prettyPrint(source, mapper)
  }

  def asYaml(source: Document): String = {
    val options = new DumperOptions
    // Block style writes nested values indented on separate lines instead of inside braces.
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK)
    options.setPrettyFlow(true)
    val yaml = new Yaml(options)
    yaml.dump(source.asMap())
  }

  def prettyPrint(document: Document, mapper: ObjectMapper): String = {
    val writer = mapper.writerWithDefaultPrettyPrinter
    writer.writeValueAsString(document.getDocument)
  }

}

case class DefaultDocument(document: JsonNode, mapper: ObjectMapper) extends Document  {

  import DefaultDocument._

  /**
   * AS_PATH_LIST makes reads return matching paths as strings, such as "$['a']['b']", instead of
   * the values at those paths.
   */
  private val pathConf = Configuration.builder.jsonProvider(new JacksonJsonProvider).
    options(com.jayway.jsonpath.Option.AS_PATH_LIST).
    build

  private val conf = Configuration.builder().jsonProvider(new JacksonJsonProvider()).build()

  /**
   * Java map copy of the node. Both contexts below parse this same object, so each edit lands here
   * and never in document.
   */
  private val mutableDocument = DefaultDocument.asMap(document, mapper)

  private val pathDocumentContext = JsonPath.using(pathConf).parse(mutableDocument)

  private val documentContext = JsonPath.using(conf).parse(mutableDocument)

  override def getDocument() = document

  override def readValue[T](path: String, `type`: Class[T]) = documentContext.read(path, `type`)

  override def readValues[T](path: String, `type`: Class[T]): java.util.List[T] =
    // Reads a raw list and casts it without checking elements, so a wrong T only fails later, when
    // an element is used.
    documentContext.read(path, classOf[java.util.List[_]]).asInstanceOf[java.util.List[T]]

  /**
   * Resolved on the shared map, so the returned paths reflect earlier edits.
   */
  override def readPaths(path: String) = pathDocumentContext.read[java.util.List[String]](path)

  override def set(path: String, value: Any): Document = {
    documentContext.set(path, value)
    // Returns this so edits can be chained.
    this
  }

  override def map(path: String, mapFunction: MapFunction): Document = {
    documentContext.map(path, new com.jayway.jsonpath.MapFunction {
      // Adapts the plugin's MapFunction to JsonPath's and drops the Configuration argument. The
      // returned value replaces each matched value.
      override def map(currentValue: scala.Any, configuration: Configuration): AnyRef = mapFunction.map(currentValue)
    })
    this
  }

  override def delete(path: String): Document = {
    documentContext.delete(path)
    this
  }

  override def add(path: String, value: Any): Document = {
    documentContext.add(path, value)
    this
  }

  override def put(path: String, key: String, value: Any): Document = {
    documentContext.put(path, key, value)
    this
  }

  override def renameKey(path: String, oldKeyName: String, newKeyName: String): Document ={
    documentContext.renameKey(path, oldKeyName, newKeyName)
    this
  }

  /**
   * Built from getDocument, so edits made through this instance are not included.
   */
  override def asMap(): java.util.Map[String, Object] = DefaultDocument.asMap(this, mapper)

  /**
   * The new document makes its own map copy, so later edits to either instance do not affect the
   * other.
   */
  override def getMutatedDocument(): Document = fromMap(mutableDocument, mapper)

  override def asJson(): String = DefaultDocument.asJson(this, mapper)

  override def asYaml(): String = DefaultDocument.asYaml(this)
}
