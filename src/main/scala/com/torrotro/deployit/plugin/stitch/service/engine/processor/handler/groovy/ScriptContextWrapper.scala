/*
 * Builds a SimpleScriptContext that captures a script's standard and error output in memory. It
 * binds values in engine scope and reads the captured text back as strings.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.processor.handler.groovy

import java.io.{PrintWriter, StringWriter}
import javax.script.{ScriptContext, SimpleScriptContext}

class ScriptContextWrapper{

  val outWriter: StringWriter = new StringWriter
  val errWriter: StringWriter = new StringWriter

  val context: SimpleScriptContext = {
    val c = new SimpleScriptContext()
    c.setWriter(new PrintWriter(outWriter))
    c.setErrorWriter(new PrintWriter(errWriter))
    c
  }

  def setAllAttributes(values: Map[String, Any]) = {
    // Any existing attribute with the same name is replaced.
    values.foreach(e => context.setAttribute(e._1, e._2, ScriptContext.ENGINE_SCOPE))
  }

  def setAttribute(name: String, value: Any) = {
    context.setAttribute(name, value, ScriptContext.ENGINE_SCOPE)
  }

  /**
   * The buffer is never cleared, so each call returns all output written so far.
   */
  def stdOut = outWriter.getBuffer.toString

  def stdErr = errWriter.getBuffer.toString

}
