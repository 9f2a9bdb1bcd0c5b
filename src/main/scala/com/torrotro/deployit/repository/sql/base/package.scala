package com.torrotro.deployit.repository.sql

import com.torrotro.deployit.plugin.api.reflect.{PropertyDescriptor, Type}

import scala.jdk.CollectionConverters._

package object base {
  /** Primary key of a row of XLD_CIS. */
  type CiPKType = Int

  /** A CI's path in XLD_CIS: its id after a slash ("Environments/dev" is "/Environments/dev"). */
  def idToPath(id: String): String = if (id.startsWith("/")) id else "/" + id

  def pathToId(path: String): String = path.stripPrefix("/")

  /** Calls f for each property of the type that is stored, i.e. not transient. */
  def forAllNonTransientProperties(ciType: Type)(f: PropertyDescriptor => Unit): Unit =
    ciType.getDescriptor.getPropertyDescriptors.asScala.filterNot(_.isTransient).foreach(f)
}
