/*
 * Turns an advice spec into the concrete class names it matches by scanning the classpath with
 * ClassGraph. resolve builds a graph with all class info enabled, then narrows it either to one
 * fully qualified class or to a package minus optional excluded classes and packages. It then
 * scans and pairs the found names with the spec's join point.
 */
package com.torrotro.deployit.metrics.aop.instrument

import com.torrotro.deployit.metrics.config.model.{AdviceSpec, ClassBasedAdviceSpec, PackageBasedAdviceSpec, ResolvedAdvice}
import io.github.classgraph.ClassGraph
import org.springframework.stereotype.Service

import scala.util.Using
import scala.jdk.CollectionConverters._

@Service
class ClasspathAspectResolver extends AspectResolver {

  private def configureClassBasedAdviceScan(clazz: ClassBasedAdviceSpec)(implicit classGraph: ClassGraph): ClassGraph = {
    val nameParts = clazz.name.split("\\.")
    // For example, "com.acme.Foo" splits into name "Foo" and package "com.acme", which are joined
    // back into "com.acme.Foo".
    val (name, pkg) = (nameParts.last, nameParts.dropRight(1).mkString("."))

    classGraph.acceptClasses(s"$pkg.$name")
  }

  private def configurePackageBasedAdviceScan(pkg: PackageBasedAdviceSpec)(implicit classGraph: ClassGraph): ClassGraph = {
    val whiteListed = classGraph.acceptPackages(pkg.name)

    // When there are no excludes, the package filter alone applies; otherwise missing class or
    // package lists flatten to empty.
    pkg.exclude.map { excludes =>
      whiteListed
        .rejectClasses(excludes.classes.toList.flatten:_*)
        .rejectPackages(excludes.packages.toList.flatten: _*)
    }.getOrElse(whiteListed)
  }

  override def resolve(adviceSpec: AdviceSpec): ResolvedAdvice = {
    implicit val graph: ClassGraph = new ClassGraph().enableAllInfo()
    val graph2 = adviceSpec match {
      case c: ClassBasedAdviceSpec => configureClassBasedAdviceScan(c)
      case p: PackageBasedAdviceSpec => configurePackageBasedAdviceScan(p)
    }

    // Using.resource closes the scan result once the names are copied into a list.
    val classes = Using.resource(graph.scan()) { scanResult =>
      scanResult.getAllClasses.asScala.toList.map(_.getName)
    }

    ResolvedAdvice(joinPoint = adviceSpec.joinPoint, classNames = classes)
  }
}
