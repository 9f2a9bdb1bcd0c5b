/*
 * Keeps each component's version as a string property on the JCR node /$configuration/versions,
 * with the property named after the component. Reads and writes each run inside a JcrTemplate
 * callback, and both reach the node through getVersionsNode, which creates it on first use.
 */
package com.torrotro.xlplatform.upgrade

import javax.jcr.PathNotFoundException
import javax.jcr.RepositoryException
import javax.jcr.Session

import com.torrotro.deployit.jcr.JcrCallback
import com.torrotro.deployit.jcr.JcrTemplate
import com.torrotro.deployit.server.api.upgrade.Version
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired

class JcrRepositoryVersionService @Autowired()(jcrTemplate: JcrTemplate) extends RepositoryVersionService {

  private val logger = LoggerFactory.getLogger(classOf[JcrRepositoryVersionService])

  override def storeVersionOfComponent(version: Version): Unit = {
    jcrTemplate.execute(new JcrCallback[Unit]() {
      def doInJcr(session: Session): Unit = {

        val node = getVersionsNode(session)

        node.setProperty(version.getComponent, version.getVersion)

        // Saving persists the new property and, on the first store, the versions node that
        // getVersionsNode may have just created.
        session.save()
      }
    })
  }

  override def readVersionOfComponent(component: String): Version = {
    jcrTemplate.execute(new JcrCallback[Version]() {
      def doInJcr(session: Session): Version = {

        val node = getVersionsNode(session)

        // A component that was never stored yields null rather than an exception.
        if (node.hasProperty(component)) {
          val versionProp = node.getProperty(component)

          Version.valueOf(component, versionProp.getString)
        }
        else null
      }
    })
  }

  // Returns the versions node, creating it when it does not exist yet.
  @throws[RepositoryException]
  private def getVersionsNode(session: Session) = try {
    session.getNode("/$configuration/versions")
  }
  catch {
    case pnfe: PathNotFoundException =>

      logger.debug("Creating a version node: {}", "/$configuration/versions")

      // addNode takes a path relative to the root node, so it has no leading slash.
      session.getRootNode.addNode("$configuration/versions")
  }
}
