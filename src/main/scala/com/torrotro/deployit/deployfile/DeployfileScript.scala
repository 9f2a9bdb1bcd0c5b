package com.torrotro.deployit.deployfile

import java.text.SimpleDateFormat
import java.util
import java.util.TimeZone

import com.torrotro.deployit.security.Role
import groovy.lang.{Closure, Script}

import scala.jdk.CollectionConverters._

/** The base class of Deployfile scripts: `xld { ... }` blocks, and the values the generator prints (ref, relRef, upload, date, directory). */
abstract class DeployfileScript extends Script {
  private var context: DeployfileContext = _
  private val xldSpecs = new util.ArrayList[XldSpec]

  def setContext(context: DeployfileContext): Unit = this.context = context
  def getXldSpecs: util.List[XldSpec] = xldSpecs

  def xld(block: Closure[_]): Unit = xldSpecs.add(Spec.run(new XldSpec(context), block))
  def directory(id: String, block: Closure[_]): DirectorySpec = Spec.run(new DirectorySpec(id, context), block)
  def ref(id: String) = new CiRef(id, false)
  /** A CI of the version the block describes, by its path in the version. */
  def relRef(path: String) = new CiRef(path, true)
  /** The file of an artifact: the part of that name in the multipart request. */
  def upload(name: String) = new File(name, true)
  /** The text of the part of that name in the multipart request. */
  def file(name: String) = new File(name, false)
  /** A date in UTC, as yyyy-MM-ddTHH:mm:ss. */
  def date(value: String): util.Date = {
    val format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
    format.setTimeZone(TimeZone.getTimeZone("UTC"))
    format.parse(value)
  }
}

/** What a Deployfile script runs with: the roles that directory permissions name. */
class DeployfileContext(roles: util.List[Role]) {
  def role(name: String): Role = roles.asScala.find(_.getName == name).getOrElse(throw new IllegalArgumentException(s"No role [$name]"))
}
