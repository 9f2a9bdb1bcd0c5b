/*
 * Compiles and runs a Groovy deployfile as a type-checked, sandboxed DeployfileScript and returns
 * the XldSpec values it collected. The string entry point delegates to the Reader one, which
 * builds a shell, gives the script a context holding the current roles, and runs it. Every failure
 * is rethrown as DeployfileExecutionException, which maps to HTTP 400.
 */
package com.torrotro.deployit.deployfile.execute

import java.io.{ Reader, StringReader }
import java.util.regex.Pattern

import com.torrotro.deployit.deployfile.{ DeployfileContext, DeployfileScript, XldSpec }
import com.torrotro.deployit.engine.spi.exception.{ DeployitException, HttpResponseCodeResult }
import com.torrotro.deployit.security.RoleService
import groovy.lang.GroovyShell
import org.codehaus.groovy.control.customizers.ASTTransformationCustomizer
import org.codehaus.groovy.control.{CompilationFailedException, CompilerConfiguration}
import org.codehaus.groovy.syntax.SyntaxException
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import scala.collection.JavaConverters._

@Component
class DeployfileExecutor(
    @Autowired roleService: RoleService
  ) {

  def execute(deployfile: String): List[XldSpec] = {
    execute(new StringReader(deployfile))
  }

  /**
   * A new configuration and shell are built on each call, so no compiled state is shared between
   * scripts.
   */
  def execute(deployfile: Reader): List[XldSpec] = {
    try {
      val config: CompilerConfiguration = new CompilerConfiguration
      config.setScriptBaseClass(classOf[DeployfileScript].getName)
      config.addCompilationCustomizers(DeployfileExecutor.createSandbox)
      val shell: GroovyShell = new GroovyShell(config)
      val script: DeployfileScript = shell.parse(deployfile).asInstanceOf[DeployfileScript]
      // The context is set before run because the script body executes during run; the specs are
      // read from the script only afterwards.
      script.setContext(new DeployfileContext(roleService.getRoles))
      script.run
      script.getXldSpecs.asScala.toList
    } catch {
      // Unwraps the inner exception so the message and line lookup use the script's own error.
      case e: java.security.PrivilegedActionException ⇒
        throw new DeployfileExecutionException(e.getException)
      case e: SyntaxException ⇒
        throw new DeployfileExecutionException(e, "Error while executing script.")
      case e: CompilationFailedException ⇒
        throw new DeployfileExecutionException(e, "Error while executing script.")
      // Any other error gets a message naming the script line that findLineNumber finds.
      case e: Throwable ⇒
        throw new DeployfileExecutionException(e)
    }
  }
}

object DeployfileExecutor {

  /**
    * - Adds hard-coded type checking to the scripts.
    * - Prevents execution of dangerous code.
    *
    * @return sandbox configurator
    */
  def createSandbox: ASTTransformationCustomizer = {
    new ASTTransformationCustomizer(Map("extensions" -> List("SandboxCompilerExtension.groovy").asJava).asJava,
      classOf[groovy.transform.TypeChecked])
  }
}

@HttpResponseCodeResult(statusCode = 400)
class DeployfileExecutionException(e: Throwable, msg: String, params: AnyRef*) extends DeployitException(e, msg, params: _*) {
  def this(e: Throwable) = this(e, "Error while executing script on line %s.", DeployfileExecutionException.findLineNumber(e))
}

object DeployfileExecutionException extends Serializable {
  def findLineNumber(e: Throwable): String = {
    e.getStackTrace.collectFirst {
      case elem if elem.getFileName != null && fileNamePattern.matcher(elem.getFileName).matches() => elem.getLineNumber.toString
    }.getOrElse("unknown")
  }

  private def fileNamePattern: Pattern = {
    Pattern.compile("^Script\\d+\\.groovy$")
  }
}
