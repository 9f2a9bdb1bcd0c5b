package com.torrotro.deployit.plugin.api.services

import java.io.InputStream

/** Transforms the content of an artifact file during a deployment, given a transformation context. */
trait ArtifactTransformer {
  def transform(source: InputStream, transformationContext: java.util.Map[String, Any]): InputStream
  /** Throws when the source cannot be transformed in this context. */
  def validate(source: InputStream, transformationContext: java.util.Map[String, Any]): Unit
}

object ArtifactTransformer {
  /** Typed reads of transformation context entries; a missing or mistyped entry is an ArtifactTransformerException. */
  implicit class EnhancedTransformationContext(context: java.util.Map[String, Any]) {
    def getProperty[T](key: String, accept: PartialFunction[Any, T]): T = Option(context.get(key)) match {
      case Some(value) => accept.applyOrElse(value, (v: Any) => throw ArtifactTransformerException(s"Property [$key] has unexpected value [$v]"))
      case None => throw ArtifactTransformerException(s"Property [$key] is missing in the transformation context")
    }
  }
}

case class ArtifactTransformerException(message: String) extends RuntimeException(message)
