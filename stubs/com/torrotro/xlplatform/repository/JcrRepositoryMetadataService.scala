// Stand-in for com.torrotro.xlplatform.repository.JcrRepositoryMetadataService of the maker's xl-platform library:
// the repository id a JCR repository keeps (property repositoryid of /$configuration).
package com.torrotro.xlplatform.repository

import com.torrotro.deployit.jcr.JcrTemplate
import javax.jcr.Session

class JcrRepositoryMetadataService(jcrTemplate: JcrTemplate) {
  def getRepositoryId: Option[String] = jcrTemplate.execute { (s: Session) =>
    Some("/$configuration/repositoryid").filter(s.propertyExists).map(s.getProperty(_).getString)
  }
}
