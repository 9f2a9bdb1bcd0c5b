package com.torrotro.deployit.migration

import java.io.{ByteArrayInputStream, File}
import java.nio.file.Files

import com.torrotro.deployit.ServerConfiguration
import com.torrotro.deployit.jcr.jackrabbit.JackrabbitRepositoryInitializer
import javax.jcr.{Node, Session, SimpleCredentials}
import org.apache.jackrabbit.core.RepositoryImpl
import org.apache.jackrabbit.core.config.RepositoryConfig

/** The JCR repository of a 7.6.0 server, as its JCR code kept it: CI nodes under the four roots, and /$configuration. */
object OldJcrRepository {
  /** Creates it in `home` (admin password "admin", Jackrabbit's default configuration or `dataStore`), with the configuration nodes and the CIs `content` adds. */
  def create(home: File, dataStore: String = null)(content: Session => Unit): Unit = {
    val xml = new File(home, "repository.xml")
    RepositoryConfig.install(home)
    if (dataStore != null) Files.writeString(xml.toPath, Files.readString(xml.toPath).replace("<DataStore class=\"org.apache.jackrabbit.core.data.FileDataStore\"/>", dataStore))
    val config = RepositoryConfig.create(xml, home)
    val repository = RepositoryImpl.create(config)
    val s = repository.login(new SimpleCredentials("admin", "admin".toCharArray))
    try {
      new JackrabbitRepositoryInitializer({ val c = new ServerConfiguration; c.setAdminPassword("admin"); c }).init(repository)
      Seq("Applications", "Environments", "Infrastructure", "Configuration").foreach(ci(s, _, "internal.Root"))
      val conf = s.getRootNode.addNode("$configuration")
      conf.addMixin("deployit:configuration")
      Seq("security", "roles", "roleAssignments", "versions").foreach(conf.addNode)
      conf.getNode("versions").setProperty("deployit", "7.6.0")
      content(s)
      s.save()
    } finally { s.logout(); repository.shutdown() }
  }

  /** A CI node; values are strings, numbers, dates, references (nodes), multiple strings or binary content (bytes). */
  def ci(s: Session, path: String, t: String, props: (String, Any)*): Node = {
    val n = s.getRootNode.addNode(path)
    n.addMixin("deployit:configurationItem"); n.addMixin("mix:versionable")
    n.setProperty("$configuration.item.type", t)
    props.foreach {
      case (k, v: String) => n.setProperty(k, v)
      case (k, v: Long) => n.setProperty(k, v)
      case (k, v: java.util.Calendar) => n.setProperty(k, v)
      case (k, v: Node) => n.setProperty(k, v)
      case (k, v: Array[String]) => n.setProperty(k, v)
      case (k, v: Array[Byte]) => n.setProperty(k, s.getValueFactory.createBinary(new ByteArrayInputStream(v)))
    }
    n
  }
}
