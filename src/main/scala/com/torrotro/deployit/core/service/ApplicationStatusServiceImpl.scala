package com.torrotro.deployit.core.service

import java.util

import com.torrotro.deployit.core.events.dto.ApplicationDeploymentPackageState
import com.torrotro.deployit.engine.api.dto.Ordering
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.DeployedApplication
import com.torrotro.deployit.repository.{RepositoryService, SearchParameters}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

import scala.jdk.CollectionConverters._

/**
 * The deployed applications of the repository with their environment and version; no permission checks happen here. The name
 * matches a part of the deployed application's name in any case, the path a prefix of its environment id (the whole id with
 * exactPath), and folders keep those whose environment or application lies in one of them. Nothing here knows webhook servers.
 */
@Service
class ApplicationStatusServiceImpl(@Autowired repositoryService: RepositoryService) extends ApplicationStatusService {

  private val sortFields: Map[String, ApplicationDeploymentPackageState => String] = Map("deployedAppName" -> (_.getDeployedAppName),
    "environmentId" -> (_.getEnvironmentId), "applicationName" -> (_.getApplicationName), "versionName" -> (_.getVersionName))

  private def parent(id: String) = id.substring(0, id.lastIndexOf('/'))

  /** In id order; references are read as ids only. */
  private def deployedApplications(name: String): Seq[ApplicationDeploymentPackageState] = {
    val parameters = new SearchParameters().setType(Type.valueOf(classOf[DeployedApplication])).setDepth(0)
    Option(name).filter(_.nonEmpty).foreach(n => parameters.setName(s"%$n%"))
    repositoryService.listEntities[DeployedApplication](parameters).asScala.toSeq.map { a =>
      val application = parent(a.getVersion.getId)
      new ApplicationDeploymentPackageState(a.getId, a.getName, a.getEnvironment.getId, application.substring(application.lastIndexOf('/') + 1),
        a.getVersion.getId, a.getVersion.getName)
    }
  }

  override def getApplicationStatus(deployedAppName: String, path: String, exactPath: Boolean, order: Ordering, folders: List[String],
                                    webhookRef: String): util.List[ApplicationDeploymentPackageState] = {
    Option(order).foreach(_.validate(sortFields.keySet.asJava))
    val found = deployedApplications(deployedAppName)
      .filter(s => Option(path).forall(p => if (exactPath) s.getEnvironmentId == p else s.getEnvironmentId.startsWith(p)))
      .filter(s => folders.isEmpty || folders.exists(f => Seq(s.getEnvironmentId, parent(s.getVersionId)).exists(_.startsWith(f + "/"))))
    val sorted = Option(order).fold(found)(o => found.sortBy(sortFields(o.field)))
    (if (Option(order).forall(_.isAscending)) sorted else sorted.reverse).asJava
  }

  /** The folders holding (at any depth) the environments and applications of the deployed applications, by id. */
  override def getFilterableFolders: util.List[String] = deployedApplications(null)
    .flatMap(s => Seq(s.getEnvironmentId, parent(s.getVersionId)))
    .flatMap(id => Iterator.iterate(parent(id))(parent).takeWhile(_.contains('/')))
    .distinct.sorted.asJava
}
