/*
 * End-to-end check that environments and hosts list each other through the SQL repository. The
 * test boots the type system, signs in as "deployer" and builds a Spring context on its own Derby
 * database. It stores a host, an idle host, a deployed, an environment and two deployed
 * applications in one create call. It then queries the environment and host services for hosts,
 * environments and deployed applications, with counts, paging and ordering. The signed-in name is
 * expected back as the last deployer of the host.
 */
package com.torrotro.deployit.repository

import com.torrotro.deployit.core.sql.MainDatabase
import com.torrotro.deployit.engine.api.dto.{Ordering, Paging}
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.{ConfigurationItem, Deployed, DeployedApplication, Environment}
import com.torrotro.deployit.repository.sql._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.context.SecurityContextHolder

import scala.jdk.CollectionConverters._

class SqlEnvironmentServiceTest {

  @Test def environmentsAndHostsListEachOtherWithTheLastDeploymentAndTheirDeployedApplications(): Unit = {
    // JUnit runs the @BeforeAll of SqlRepositoryServiceTest only for that class, so this test
    // calls boot itself before any type lookup.
    SqlRepositoryServiceTest.boot()
    SecurityContextHolder.getContext.setAuthentication(new UsernamePasswordAuthenticationToken("deployer", null, java.util.List.of()))
    val context = MainDatabase.context(MainDatabase.derby("relations"), classOf[SqlCiRepository], classOf[CiHistoryRepository], classOf[SqlRepositoryService],
      classOf[SqlDeployedApplicationsRepository], classOf[SqlHostRepository], classOf[EnvironmentRepository], classOf[SqlEnvironmentService], classOf[SqlHostService])
    try {
      def ci[T <: ConfigurationItem](t: String, id: String): T = Type.valueOf(t).getDescriptor.newInstance[T](id)
      // The deployed's id lies under the host's id, and only the host is a member of the
      // environment.
      val (host, deployed, env) = (ci[ConfigurationItem]("overthere.LocalHost", "Infrastructure/host"), ci[Deployed[_, _]]("test-plugin.Greeting", "Infrastructure/host/hi"), ci[Environment]("udm.Environment", "Environments/env"))
      env.setMembers(Set(host.asInstanceOf[com.torrotro.deployit.plugin.api.udm.Container]).asJava)
      val (app, other) = (ci[DeployedApplication]("udm.DeployedApplication", "Environments/env/app"), ci[DeployedApplication]("udm.DeployedApplication", "Environments/env/other"))
      app.setDeployeds(Set[Deployed[_, _]](deployed).asJava)
      // The idle host belongs to no environment, which is why its environment count below is zero.
      context.getBean(classOf[RepositoryService]).create(host, ci("overthere.LocalHost", "Infrastructure/idle"), deployed, env, app, other)
      val (environments, hosts) = (context.getBean(classOf[SqlEnvironmentService]), context.getBean(classOf[SqlHostService]))

      // The pattern fails with a MatchError unless exactly one host is found.
      val List(hostInfo) = environments.findHosts("Environments/env", null, Paging.ALL, new Ordering("name:asc"))
      assertEquals(("Infrastructure/host", "deployer"), (hostInfo.getId, hostInfo.getLastDeploymentBy))
      assertNotNull(hostInfo.getLastDeploymentDateString)
      // The filter "ENV" still matches "Environments/env", so the name filter ignores case.
      assertEquals(List("Environments/env"), hosts.listEnvironments("Infrastructure/host", "ENV", Paging.ALL, null).asScala.map(_.getId))
      assertEquals(0, hosts.countEnvironments("Infrastructure/idle", null))
      assertEquals(List("Environments/env/app"), hosts.findDeployedApplications("Infrastructure/host", null, Paging.ALL, null).map(_.getId))
      // With two applications sorted by id descending (other, then app), page 2 holding one item
      // gives app.
      assertEquals((2, List("Environments/env/app")), (environments.countDeployedApplications("Environments/env", null),
        environments.findDeployedApplications("Environments/env", null, new Paging(2, 1), new Ordering("id:desc")).map(_.getId)))
    } finally { context.close(); SecurityContextHolder.clearContext() }
  }
}
