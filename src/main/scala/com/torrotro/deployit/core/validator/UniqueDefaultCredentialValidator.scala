/*
 * Rejects a configuration item if any UsernamePasswordCredentials item with defaultCi set to true
 * already exists in the repository, adding a warning to the item and then throwing.
 */
package com.torrotro.deployit.core.validator

import java.util

import com.torrotro.deployit.engine.api.ServiceHolder
import com.torrotro.deployit.engine.api.dto.ConfigurationItemProperties
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.plugin.api.validation.ValidationMessage
import com.torrotro.deployit.service.validation.Validator
import org.springframework.stereotype.Component

import collection.JavaConverters._

@Component
class UniqueDefaultCredentialValidator {
  def validate(configurationItem: ConfigurationItem): Unit = {
    // The anonymous HashMap subclass fills itself in its constructor body, so the filter is
    // exactly defaultCi=true.
    val ciProperties = new ConfigurationItemProperties(new util.HashMap[String, String]() {
      put("defaultCi", "true")
    })

    val configurationItemIds =
      ServiceHolder.getRepositoryService.queryV3(Type.valueOf("credentials.UsernamePasswordCredentials"), null, null, null, null, null, null, 0, -1, ciProperties)
    // A single match is enough to count as a conflict, while an empty result returns normally.
    if (!configurationItemIds.isEmpty) {
      // The warning is added before the throw, so the exception carries an item that already holds
      // the message.
      configurationItem.get$validationMessages.add(ValidationMessage.warn(configurationItem.getId, "defaultCi", "Default Ci already exists."))
      throw new Validator.ValidationsFailedException(configurationItem)
    }
  }
}
