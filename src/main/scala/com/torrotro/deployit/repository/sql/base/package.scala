package com.torrotro.deployit.repository.sql

import com.torrotro.deployit.core.{EncryptedStringValue, ListOfStringView, MapStringStringView, SetOfStringView, StringValue}
import com.torrotro.deployit.plugin.api.reflect.{PropertyDescriptor, Type}
import com.torrotro.deployit.util.PasswordEncrypter

import scala.jdk.CollectionConverters._

package object base {
  /** Primary key of a row of XLD_CIS. */
  type CiPKType = Int

  /** A CI's path in XLD_CIS: its id after a slash ("Environments/dev" is "/Environments/dev"). */
  def idToPath(id: String): String = if (id.startsWith("/")) id else "/" + id

  def pathToId(path: String): String = path.stripPrefix("/")

  /** The path of the CI's parent; none for a repository root. */
  def parentPath(id: String): Option[String] = Some(idToPath(id)).map(p => p.substring(0, p.lastIndexOf('/'))).filter(_.nonEmpty)

  /** Runs the insert of the named property (the block), deciding what a failure does. */
  type PropertyErrorHandler = String => (=> Unit) => Unit

  /** The LIKE pattern (with the dialect's escape) of the paths below a path, at any depth. */
  def below(p: String): String = p.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "/%"

  /** Calls f for each property of the type that is stored, i.e. not transient. */
  def forAllNonTransientProperties(ciType: Type)(f: PropertyDescriptor => Unit): Unit =
    ciType.getDescriptor.getPropertyDescriptors.asScala.filterNot(_.isTransient).foreach(f)

  /** Stored strings as a property value: the values of a password property decrypted and kept secret. */
  def convertList(values: java.util.List[String], isPassword: Boolean, encrypter: PasswordEncrypter): java.util.List[String] =
    if (isPassword) ListOfStringView.from(decrypted(values, encrypter)).encrypt().asInstanceOf[ListOfStringView] else values

  def convertSet(values: java.util.Set[String], isPassword: Boolean, encrypter: PasswordEncrypter): java.util.Set[String] =
    if (isPassword) SetOfStringView.from(new java.util.LinkedHashSet(decrypted(values, encrypter))).encrypt().asInstanceOf[SetOfStringView] else values

  /** As convertList; of any other map, the values stored encrypted (text that decrypts) are decrypted and kept secret, the others stay plain. */
  def convertMap(values: java.util.Map[String, String], isPassword: Boolean, encrypter: PasswordEncrypter): java.util.Map[String, String] =
    if (isPassword) MapStringStringView.from(new java.util.LinkedHashMap(values.asScala.view.mapValues(encrypter.ensureDecrypted).toMap.asJava)).encrypt()
    else new MapStringStringView(new java.util.LinkedHashMap(values.asScala.view.mapValues(v => if (encrypter.isEncodedAndDecryptable(v)) new EncryptedStringValue(encrypter.decrypt(v)) else new StringValue(v)).toMap.asJava))

  private def decrypted(values: java.util.Collection[String], encrypter: PasswordEncrypter): java.util.List[String] =
    values.asScala.map(encrypter.ensureDecrypted).toSeq.asJava
}
