/*
 * Builds test configuration items and queues each one for creation in the shared change set. The
 * generic ci helper sets the id, runs a caller's block, then queues and returns the item. Most
 * shorthands partially apply ci with a root or parent-id prefix. Parents must be built first,
 * because children derive their ids from the parent's id.
 */
package dsl

import com.torrotro.deployit.plugin.api.udm.{ConfigurationItem => UdmConfigurationItem, _}
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry
import com.torrotro.deployit.plugin.test.v3._
import com.torrotro.deployit.plugin.test.school._
import java.util.{Map => JMap}
import com.torrotro.deployit.repository.ChangeSet
import com.torrotro.deployit.repository.core.Directory
import scala.jdk.CollectionConverters._

class Creator(val changeSet: ChangeSet) {

  /**
   * The id is set before the block runs, so the block can read it. The item is queued after the
   * block and then returned, so it can serve as a parent for later calls.
   */
  def ci[A<:UdmConfigurationItem](id: String, t: A)(c: A => Unit) : A = {
    t.setId(id)
    c(t)
    changeSet.getCreateCis().add(t)
    t
  }

  def pipeline(id: String) : UdmConfigurationItem = {
    val pipeline: UdmConfigurationItem = DescriptorRegistry.getDescriptor("release.DeploymentPipeline").newInstance("Configuration/" + id)
    changeSet.getCreateCis().add(pipeline)
    pipeline
  }

  def template(id: String, desc: String, amount: Int) : UdmConfigurationItem = {
    val template: UdmConfigurationItem = DescriptorRegistry.getDescriptor("test-v3.DummyEnvironmentTemplate").newInstance("Configuration/" + id)
    template.setProperty("description", desc)
    template.setProperty("amount", amount)
    changeSet.getCreateCis().add(template)
    template
  }

  /**
   * Members are attached inside the block, so they are in place before the environment is queued.
   */
  def environment(id: String)(members: List[_ <: Container]) : Environment = {
    env(id){
      e => members.foreach{e.addMember}
    }
  }

  /**
   * The id is the application's id plus this id, so "Applications/app" and "1.0" give
   * "Applications/app/1.0".
   */
  def deploymentPackage(id: String, app: Application, deps: Map[String,String] = Map())(deployables : (DeploymentPackage) => List[_ <: Deployable] ) : DeploymentPackage = {

    val dp = new DeploymentPackage()

    dp.setId(app.getId + "/" + id)
    dp.setApplicationDependencies(deps.asJava)

    // The package is queued before its deployables are built, so it precedes them in the change
    // set, and the function receives the package so it can derive their ids.
    changeSet.getCreateCis().add(dp)

    deployables(dp).foreach(dp.addDeployable)

    dp
  }

  /**
   * The trailing underscore leaves the block unapplied, so callers write env("x"){ e => ... }.
   */
  def env(id: String) = ci[Environment]("Environments/"+id, new Environment()) _
  def server(id: String) = ci[DummyJeeServer]("Infrastructure/"+id, new DummyJeeServer()) _
  def classroom(id: String) = ci[ClassRoom]("Infrastructure/"+id, new ClassRoom()) _
  def host(id: String) = ci[DummyHost]("Infrastructure/"+id, new DummyHost()) _
  /**
   * An empty block queues the item immediately.
   */
  def application(id: String) = ci[Application]("Applications/"+id, new Application()) {_=>}
  def directory(fullId: String) = ci[Directory](fullId, new Directory()){_=>}
  def dictionary(name: String, entries: JMap[String, String]) = ci[Dictionary]("Environments/" + name, new Dictionary()){_.setEntries(entries)}

  def ear(id: String, dp: DeploymentPackage) = ci[DummyEar](dp.getId + "/" + id, new DummyEar()) _
  def earWithProperties(id: String, dp: DeploymentPackage) = ci[DummyEarWithAllProperties](dp.getId + "/" + id, new DummyEarWithAllProperties()) _
  def configurationFile(id: String, dp: DeploymentPackage) = ci[ConfigurationFiles](dp.getId + "/" + id, new ConfigurationFiles()) _
  def portal(id: String, dp: DeploymentPackage) = ci[PortalWar](dp.getId + "/" + id, new PortalWar()) _
  /**
   * Portlet ids nest under the portal war's id, which already extends the package id.
   */
  def portlet(id: String, pw: PortalWar) = ci[Portlet](pw.getId + "/" + id, new Portlet()) _
  def settings(id: String, pl: Portlet) = ci[PortletSettings](pl.getId + "/" + id, new PortletSettings()) {_=>}
  def attributes(id: String, pl: Portlet) = ci[PortletAttributes](pl.getId + "/" + id, new PortletAttributes()) {_=>}

  def cleanUp(): Unit = {
  }
}
