/*
 * Compiles and runs Groovy DSL text as a DslScript and returns the XldSpec objects the script
 * collected. The companion object supplies two compile-time restrictions, an expression checker
 * and a type-checking transform, and both are attached to each parse. Any failure surfaces as
 * DslExecutionException, which maps to HTTP 400 and names the script line found in the stack
 * trace.
 */
package com.torrotro.deployit.dsl.execute

import java.io.{Reader, StringReader}
import java.security.PrivilegedActionException
import java.util.regex.Pattern

import com.torrotro.deployit.dsl._
import com.torrotro.deployit.engine.spi.exception.{DeployitException, HttpResponseCodeResult}
import com.torrotro.deployit.security.RoleService
import groovy.lang.GroovyShell
import org.codehaus.groovy.ast.expr.{ClassExpression, Expression, MethodCallExpression}
import org.codehaus.groovy.control.CompilerConfiguration
import org.codehaus.groovy.control.customizers.{ASTTransformationCustomizer, SecureASTCustomizer}
import org.codehaus.groovy.control.customizers.SecureASTCustomizer.ExpressionChecker
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import scala.collection.JavaConverters._

@Component
class DslExecutor @Autowired()(roleService: RoleService) {
  def execute(dsl: String): List[XldSpec] = execute(new StringReader(dsl))

  /**
   * A new configuration and shell are built for each call, and the roles are read at that moment
   * and given to the script through its context before run.
   */
  def execute(dsl: Reader): List[XldSpec] = try {
    val config = new CompilerConfiguration
    config.setScriptBaseClass(classOf[DslScript].getName)
    config.addCompilationCustomizers(DslExecutor.createSecureCustomizer, DslExecutor.createSandbox)

    val shell = new GroovyShell(config)
    val script = shell.parse(dsl).asInstanceOf[DslScript]
    script.setContext(new DslContext(roleService.getRoles))
    script.run()
    script.getXldSpecs.asScala.toList
  }
  catch {
    // The wrapped cause is unwrapped so that the line lookup and the message use it, while any
    // other Throwable is wrapped as it is.
    case e: PrivilegedActionException => throw new DslExecutionException(e.getException)
    case e: Throwable => throw new DslExecutionException(e)
  }
}

object DslExecutor {
  def createSecureCustomizer: SecureASTCustomizer = {
    val secure = new SecureASTCustomizer
    secure.addExpressionCheckers(new ExpressionChecker {
      override def isAuthorized(expression: Expression): Boolean =
        expression match {
          // Only method calls are judged here, and all other expression kinds pass.
          case e: MethodCallExpression => !couldBeReflection(e) && !isDoPrivileged(e)
          case _ => true
        }
    })
    secure
  }

  /** Type-checks the script so that it calls only the DSL's own methods (SandboxCompilerExtension.groovy). */
  def createSandbox: ASTTransformationCustomizer =
    new ASTTransformationCustomizer(Map("extensions" -> List("SandboxCompilerExtension.groovy").asJava).asJava,
      classOf[groovy.transform.TypeChecked])

  private def isDoPrivileged(e: MethodCallExpression): Boolean =
    // This is a prefix match, so any method whose name begins with doPrivileged is refused.
    e.getMethodAsString.startsWith("doPrivileged")

  private def couldBeReflection(e: MethodCallExpression) =
    e.getObjectExpression match {
      // For example, Class.forName(name) is refused, while String.valueOf(1) passes because its
      // class expression is java.lang.String.
      case ce: ClassExpression => ce.getType.getName == "java.lang.Class"
      case _ => false
    }
}

@HttpResponseCodeResult(statusCode = 400)
class DslExecutionException(e: Throwable) extends DeployitException(e, "Error while executing script on line %s.", DslExecutionException.findLineNumber(e))

object DslExecutionException {
  /**
   * Takes the first stack frame, from the top, whose file name matches Script followed by digits
   * and .groovy, and returns its line as text, or unknown if no frame matches.
   */
  def findLineNumber(e: Throwable): String = {
    e.getStackTrace.collectFirst {
      // collectFirst takes PartialFunction, that is why `case` is needed
      case element if element.getFileName != null && fileNamePattern.matcher(element.getFileName).matches() => element.getLineNumber.toString
    }.getOrElse("unknown")
  }
  private def fileNamePattern = Pattern.compile("^Script\\d+\\.groovy$")
}
