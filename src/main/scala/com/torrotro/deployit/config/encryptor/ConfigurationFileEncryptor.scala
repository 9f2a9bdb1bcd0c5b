/*
 * Encrypts database passwords in `deploy-repository.yaml` under `centralConfiguration`. For each
 * fixed `EncryptEntry`, it reads the file with a Jackson YAML mapper into the class named by the
 * entry, which must implement `DatabaseAware`. When the password lacks the `{cipher}` marker, it
 * is encrypted with the plain `TextEncryptor` and the file is rewritten.
 */
package com.torrotro.deployit.config.encryptor

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.{YAMLFactory, YAMLGenerator}
import com.torrotro.deployit.core.config.db.DatabaseAware
import java.io.File

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.security.crypto.encrypt.TextEncryptor
import org.springframework.stereotype.Component

@Component
class ConfigurationFileEncryptor() {

  /**
   * Disabling the document start marker makes written files begin directly with content rather
   * than `---`.
   */
  val mapper: ObjectMapper = new ObjectMapper(
    new YAMLFactory()
      .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
  )

  @Autowired
  var textEncryptor: TextEncryptor = _

  def run(): Unit = {
    updateRepository()
  }

  private def updateRepository(): Unit = {
    listEntries().foreach { entry =>
      val config = mapper.readValue(toFile(entry.fileName), Class.forName(entry.className)).asInstanceOf[DatabaseAware]
      val currentValue = config.database.dbPassword
      if (!currentValue.startsWith("{cipher}")) {
        config.database.setDbPassword(textEncryptor.encrypt(currentValue))
        // This serializes `config.database`, not the whole `config` object, into the file.
        saveObject(entry.fileName, config.database)
      }
    }
  }

  /**
   * `pathKey` is carried in each entry but never read here; only `fileName` and `className` drive
   * the update.
   */
  def listEntries(): List[EncryptEntry] = {
    List(
      EncryptEntry("deploy-repository.yaml", "xl.repository.database.db-password", "com.torrotro.deployit.core.config.db.MainDatabase"),
      EncryptEntry("deploy-repository.yaml", "xl.repository.reporting.database.db-password", "com.torrotro.deployit.core.config.db.ReportingDatabase")
    )
  }

  private def saveObject[T](fileName: String, value: T) {
    mapper.writeValue(toFile(fileName), value)
  }

  private def toFile(fileName: String): File = {
    // The path is relative, so it resolves against the process working directory.
    new File(s"centralConfiguration/$fileName")
  }

}
