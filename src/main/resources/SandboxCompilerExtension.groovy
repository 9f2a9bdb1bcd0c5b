// Type-checking extension of Deployfile and DSL scripts (DeployfileExecutor.createSandbox, DslExecutor.createSandbox).
// Names a block does not declare are CI properties and the calls in blocks go to the block's delegate: both are left to run
// time. Every method the compiler does resolve must be of the script base class's own package (com.torrotro.deployit.deployfile
// or com.torrotro.deployit.dsl) or plus (string concatenation), so the JDK, Groovy's added methods (execute, with, file and
// stream helpers) and the script's own methods (evaluate, binding) are refused when the script compiles.
import org.codehaus.groovy.ast.expr.MethodCallExpression
import org.codehaus.groovy.transform.stc.StaticTypesMarker

unresolvedVariable { var -> makeDynamic(var) }

methodNotFound { receiver, name, argList, argTypes, call ->
    call instanceof MethodCallExpression && call.implicitThis ? makeDynamic(call) : null
}

onMethodSelection { expr, node ->
    def owner = node.declaringClass
    def own = context.enclosingClassNode?.superClass?.packageName
    if (expr.getNodeMetaData(StaticTypesMarker.DYNAMIC_RESOLUTION) == null && !(owner.packageName == own && !(node.name in ['setContext', 'getXldSpecs', 'run']) || node.name == 'plus')) {
        addStaticTypeError("Not allowed in a script: ${owner.name}.${node.name}", expr)
    }
}
