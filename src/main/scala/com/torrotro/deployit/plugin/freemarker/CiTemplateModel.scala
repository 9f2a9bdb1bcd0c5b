package com.torrotro.deployit.plugin.freemarker

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact
import freemarker.template.{SimpleScalar, TemplateHashModel, TemplateModel}

/**
 * A configuration item as a template sees it: id, name, type, its properties (passwords masked when
 * asked) and, for an artifact, file as the path of its file.
 */
class CiTemplateModel(ci: ConfigurationItem, wrapper: CiAwareObjectWrapper, maskPasswords: Boolean) extends TemplateHashModel {
  override def get(key: String): TemplateModel = key match {
    case "id" => wrapper.wrap(ci.getId)
    case "name" => wrapper.wrap(ci.getName)
    case "type" => wrapper.wrap(ci.getType.toString)
    case "file" if ci.isInstanceOf[Artifact] && ci.asInstanceOf[Artifact].getFile != null =>
      val artifact = ci.asInstanceOf[Artifact]
      new SimpleScalar(wrapper match {
        case uploading: com.torrotro.deployit.plugin.generic.freemarker.CiAwareObjectWrapper => uploading.artifactPath(artifact)
        case _ => artifact.getFile.getPath
      })
    case _ =>
      val pd = ci.getType.getDescriptor.getPropertyDescriptor(key)
      if (pd == null) null
      else {
        val value = pd.get(ci)
        if (maskPasswords && pd.isPassword && value != null) new SimpleScalar("********") else wrapper.wrap(value)
      }
  }

  override def isEmpty: Boolean = false
}
