/*
 * Registers, as a Spring component, a Jython sugar provider whose script source is loaded from the
 * classpath resource dsl/jython/dsl.py.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.processor.handler.jython

import com.torrotro.platform.script.jython.{JythonSugarProvider, ScriptSource}
import org.springframework.stereotype.Component

@Component
class StitchJythonSugarProvider extends JythonSugarProvider {
  override def source: ScriptSource = ScriptSource.byResource("dsl/jython/dsl.py")
}
