/*
 * Wraps FreeMarker template values so that each ConfigurationItem becomes a CiTemplateModel
 * carrying the masking flag, while other values use default wrapping.
 */
package com.torrotro.deployit.plugin.freemarker

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import freemarker.template.{TemplateModel, DefaultObjectWrapper}

class CiAwareObjectWrapper(maskPasswords: Boolean = false) extends DefaultObjectWrapper {
  override def wrap(obj: Any): TemplateModel = {
    // Null fails this check and takes the default path.
    if (obj != null && obj.isInstanceOf[ConfigurationItem]) {
      new CiTemplateModel(obj.asInstanceOf[ConfigurationItem], this, maskPasswords)
    } else {
      super.wrap(obj)
    }
  }

}
