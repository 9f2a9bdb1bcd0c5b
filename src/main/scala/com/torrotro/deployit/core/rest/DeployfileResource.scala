/*
 * Exposes deployfile operations by handing generation and application to DeployfileProcessor and
 * encryption to PasswordEncrypter. A deployfile can arrive as a plain string or as a multipart
 * form with a "deployFile" part and optional "artifacts" parts. Either way, the processor returns
 * a list of lines, which are joined into one response string.
 */
package com.torrotro.deployit.core.rest

import java.util

import com.torrotro.deployit.checks.Checks
import com.torrotro.deployit.core.api.DeployfileService
import com.torrotro.deployit.deployfile.DeployfileProcessor
import org.jboss.resteasy.plugins.providers.multipart.{InputPart, MultipartFormDataInput}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Controller
import com.torrotro.deployit.util.PasswordEncrypter
import scala.collection.JavaConverters._

@Controller
class DeployfileResource(@Autowired deployfileProcessor: DeployfileProcessor, @Autowired passwordEncrypter: PasswordEncrypter) extends DeployfileService {

  override def generate(folders: util.List[String]) = deployfileProcessor.doGenerate(folders)

  override def apply(deployFile: String): String = {
    Checks.checkNotNull(deployFile, "deployFile")
    join(doApply(deployFile))
  }

  override def apply(formData: MultipartFormDataInput): String = {
    try {
      val dataMap = formData.getFormDataMap
      val deployFile = dataMap get "deployFile"
      val artifacts = dataMap get "artifacts"
      Checks.checkNotNull(deployFile, "deployFile")

      // Only the first "deployFile" part is read. A form without "artifacts" gives an empty
      // artifact sequence instead of null.
      join(doApply(deployFile.asScala.head.getBodyAsString, Option(artifacts).map(_.asScala.toSeq).getOrElse(Seq())))
    } finally {
      // The form is closed in the finally block, so it is released even when the check or the
      // processing fails.
      formData.close()
    }
  }

  def doApply(deployFile: String, artifacts: Seq[InputPart] = Seq()): List[String] = deployfileProcessor.doApply(deployFile, artifacts)

  /**
   * For example, List("a", "b") becomes "a\r\nb", and an empty list becomes "".
   */
  private def join(list: List[String]): String = list mkString "\r\n"

  override def encrypt(plainText: String): String = passwordEncrypter.ensureEncrypted(plainText)

}
