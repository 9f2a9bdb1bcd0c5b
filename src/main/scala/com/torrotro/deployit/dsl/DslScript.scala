package com.torrotro.deployit.dsl

import java.time.{LocalDateTime, ZoneOffset}
import java.util.Date

import com.torrotro.deployit.security.Role
import groovy.lang.{Closure, Script}

import scala.jdk.CollectionConverters._

/**
 * Base class of DSL scripts (set by DslExecutor): each `xld { }` block gives an XldSpec; ref, encrypted, date and directory
 * can be called in any block.
 */
abstract class DslScript extends Script {
  private var context: DslContext = _
  private val xldSpecs = new java.util.ArrayList[XldSpec]

  def setContext(context: DslContext): Unit = this.context = context
  def getXldSpecs: java.util.List[XldSpec] = xldSpecs

  def xld(body: Closure[_]): Unit = xldSpecs.add(DslScript.run(new XldSpec, body))
  def ref(id: String) = new Ref(id)
  def encrypted(value: String) = new Encrypted(value)
  /** date('yyyy-MM-ddTHH:mm:ss'), in UTC. */
  def date(value: String): Date = Date.from(LocalDateTime.parse(value).toInstant(ZoneOffset.UTC))
  /** directory('id') { permissions = ['role': ['permission', ...]] } */
  def directory(id: String, body: Closure[_]): DirectorySpec = DslScript.run(new DirectorySpec(id, context), body)
}

object DslScript {
  /** Runs the block with the spec answering first, then the enclosing blocks and the script. */
  private[dsl] def run[T](spec: T, body: Closure[_]): T = {
    if (body != null) {
      body.setDelegate(spec)
      body.setResolveStrategy(Closure.DELEGATE_FIRST)
      body.call()
    }
    spec
  }
}

/** What a script may name besides CIs: the server's roles. */
class DslContext(roles: java.util.List[Role]) {
  def role(name: String): Role = roles.asScala.find(_.getName == name).getOrElse(throw new IllegalArgumentException(s"Unknown role '$name'"))
}
