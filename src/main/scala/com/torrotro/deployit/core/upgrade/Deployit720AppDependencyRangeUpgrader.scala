/*
 * Rewrites the applicationDependencies map of each udm.DeploymentPackage node while running as the
 * JCR admin. Each stored value is unwrapped by getPlainValue and then passed to
 * transformDependency, which turns a bare version into an open-ended range. Any failure is
 * rethrown as an UpgradeException, and success returns true.
 */
package com.torrotro.deployit.core.upgrade

import com.torrotro.deployit.core.upgrade.RunAsJcrAdmin.runAsJcrAdmin
import com.torrotro.deployit.jcr.JcrUtils
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.server.api.repository.RawRepository
import com.torrotro.deployit.server.api.upgrade.{JcrUpgrade, UpgradeException, Version}
import grizzled.slf4j.Logging

import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}

object Deployit720AppDependencyRangeUpgrader {
  val DEPENDENCIES_PROPERTY = "applicationDependencies"

  /**
   * Matches text that opens with ( or [, has a comma after a comma-free prefix, and closes with )
   * or ]: "[1.0,2.0)" matches, but "1.0" does not.
   */
  val rangeRegex = """^[\(\[][^,]*,.*[\)\]]$"""
}

class Deployit720AppDependencyRangeUpgrader extends JcrUpgrade with Logging {
  import Deployit720AppDependencyRangeUpgrader._
  override def doUpgrade(repo: RawRepository) = {
    val t = Try {
      runAsJcrAdmin {
        val nodes = repo.findNodesByType(Type.valueOf("udm.DeploymentPackage")).asScala
        nodes.filter(_.hasProperty(DEPENDENCIES_PROPERTY)).foreach {
          n =>
            // A node whose property cannot be read is skipped instead of failing the whole
            // upgrade.
            Try(n.getProperty(DEPENDENCIES_PROPERTY)).toOption.foreach { depsProp =>
              val dependencies = JcrUtils.readMap(depsProp).asScala.mapValues(getPlainValue)
              JcrUtils.writeMap(n, DEPENDENCIES_PROPERTY, dependencies.mapValues(transformDependency).toMap.asJava)
            }
        }
      }
    }

    t match {
      case Failure(e) => throw new UpgradeException(s"Failed to run ${this.getClass.getSimpleName}.", e.asInstanceOf[Exception])
      case Success(_) => true
    }
  }

  /**
   * For example, "u{1.0}" yields "1.0", and text without the prefix or suffix is left as is.
   */
  def getPlainValue(input: String) = input.stripPrefix("u{").stripSuffix("}")

  def transformDependency(range: String) = {
    // For example, "1.0" becomes "[1.0,)", while "[1.0,2.0)" and the empty string are returned
    // unchanged.
    if (!range.matches(rangeRegex) && !range.isEmpty) {
      // asume <version> if range is not a mathematical range
      s"[$range,)"
    } else {
      range
    }
  }

  override def upgradeVersion() = Version.valueOf("deployit", "7.2.0")
}
