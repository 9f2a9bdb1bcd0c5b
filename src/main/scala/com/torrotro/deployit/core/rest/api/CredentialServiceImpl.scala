/*
 * Creates and updates credential configuration items in the repository while enforcing a single
 * default credential. Both entry points first call validateCredentialCi, which runs the
 * unique-default validator only when forceSave is false. When forceSave is true and the incoming
 * item has defaultCi set to true, resetDefaultCredential demotes the stored default
 * UsernamePasswordCredentials item before the incoming item is written. That order means that when
 * the stored default is demoted, the incoming item is what ends up as the default.
 */
package com.torrotro.deployit.core.rest.api

import com.torrotro.deployit.core.rest.api.SearchParametersFactory._
import java.util

import com.torrotro.deployit.plugin.api.udm._
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.core.validator.UniqueDefaultCredentialValidator
import com.torrotro.deployit.core.api.CredentialService
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Controller
import com.torrotro.deployit.service.validation.Validator.ValidationsFailedException
import scala.collection.JavaConverters._
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.deployit.service.validation.Validator
import com.torrotro.deployit.engine.api.dto.ConfigurationItemProperties
import org.slf4j.LoggerFactory

@Controller
class CredentialServiceImpl @Autowired()(defaultCredentialValidator: UniqueDefaultCredentialValidator, repositoryService: RepositoryService, validator: Validator)  extends CredentialService {
  val logger = LoggerFactory.getLogger(classOf[CredentialServiceImpl])

  override def create(id: String, forceSave: Boolean, configurationItem: ConfigurationItem): Unit = {
    // Without forceSave, the uniqueness check runs and may reject the CI. With forceSave, the
    // check is skipped and, when the CI is marked default, the stored default is demoted instead.
    validateCredentialCi(forceSave, configurationItem)

    // String.valueOf turns a null property into "null" and a Boolean true into "true", so only an
    // actual true value triggers the reset.
    if (forceSave && String.valueOf(configurationItem.getProperty[AnyRef]("defaultCi")) == "true") {
      resetDefaultCredential()
    }
    repositoryService.create(configurationItem)
  }

  override def update(id: String, forceSave: Boolean, configurationItem: ConfigurationItem): Unit = {
    validateCredentialCi(forceSave, configurationItem)

    // If the updated item is itself the stored default, it is set to false and saved here, then
    // overwritten by the incoming version on the next line.
    if (forceSave && String.valueOf(configurationItem.getProperty[AnyRef]("defaultCi")) == "true") {
      resetDefaultCredential()
    }
    repositoryService.update(configurationItem)
  }

  /**
   * A ValidationsFailedException is logged at debug level and rethrown unchanged, so the caller
   * still receives it; any other exception passes through without being logged.
   */
  private def validateCredentialCi(forceSave: Boolean, configurationItem: ConfigurationItem) {
    if (!forceSave) {
      try {
        defaultCredentialValidator.validate(configurationItem)
      }
      catch {
        case ex: ValidationsFailedException => {
          logger.debug(ex.getMessage)
          throw ex
        }
      }
    }
  }

  /**
   *
   * This method finds the existing UsernamePassword credential marked as defaultCi = true and modifies it to be defaultCi = false
   *
   */
  private def resetDefaultCredential() {
    // The double-brace initializer builds a map holding one entry, defaultCi set to "true", which
    // becomes the property filter for the search.
    val properties = new util.HashMap[String, String] {put("defaultCi", "true")}
    val ciProperties: ConfigurationItemProperties = new ConfigurationItemProperties(properties)

    // Matches only items of type credentials.UsernamePasswordCredentials whose defaultCi property
    // equals "true".
    val searchParameters = createSearchParams(Type.valueOf("credentials.UsernamePasswordCredentials"), 0L, -1L, null, null, null, null, null, null, 0, ciProperties)

    // When no stored default exists, there is nothing to demote.
    repositoryService.list(searchParameters).asScala.map(ci => ci.getId).headOption.foreach { defaultCredentialCiId =>
      // Only the first id the list returns is read and demoted, and the item is re-read by id
      // before its flag is changed.
      val defaultCredentialCi = repositoryService.read[ConfigurationItem](defaultCredentialCiId)
      defaultCredentialCi.setProperty("defaultCi", false)
      repositoryService.update(defaultCredentialCi)
    }
  }
}
