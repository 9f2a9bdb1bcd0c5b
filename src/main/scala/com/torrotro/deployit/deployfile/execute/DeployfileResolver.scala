/*
 * Prepares a parsed deploy specification for use by filling in its loose parts in place.
 * Application ids are aligned with same-named items already in the repository, and references are
 * filled with configuration items found in the spec or read from the repository. Uploaded
 * multipart files are written into a resource directory and bound either as local files or as
 * text, and URL-based artifacts are resolved to local files. resolveApplications runs these steps
 * in a fixed order on the same spec objects, and resolveDefinitions runs only the reference and
 * file steps for definitions.
 */
package com.torrotro.deployit.deployfile.execute

import java.io.{File, FileNotFoundException, FileOutputStream, InputStream}

import javax.ws.rs.core.MultivaluedMap
import com.torrotro.deployit.core.CiUtils
import com.torrotro.deployit.repository.{ConfigurationItemData, RepositoryService, SearchParameters}
import org.apache.commons.io.FilenameUtils
import org.apache.commons.lang.StringUtils.isNotBlank
import com.torrotro.deployit.deployfile.{ApplicationSpec, CiRef, DefinitionSpec, DeployfileUtils, XldSpec, File ⇒ SpecFile}
import org.jboss.resteasy.plugins.providers.multipart.InputPart
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import com.torrotro.deployit.plugin.api.udm.{Application, ConfigurationItem, Deployable}
import com.torrotro.xlplatform.utils.ResourceManagement.using
import org.springframework.util.StreamUtils.copy

import scala.collection.JavaConverters._
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact
import com.torrotro.overthere.local.LocalFile.valueOf
import com.torrotro.xlplatform.artifact.resolution.ArtifactResolverRegistry

import scala.io.Source

@Component
class DeployfileResolver(@Autowired private[this] val repositoryService: RepositoryService) {

  /**
   * Only source artifacts with a non-blank file URI match the partial function, and others are
   * skipped. Each match has its file set to a local file built from the resolved file's name.
   */
  def resolveUrlArtifacts(deployables: List[Deployable]) = {
    deployables collect {
      case artifact: SourceArtifact if isNotBlank(artifact.getFileUri) ⇒
        val localFile = ArtifactResolverRegistry.resolve(artifact)
        artifact.setFile(valueOf(new File(localFile.getFileName)))
    }
  }

  def resolveApplications(spec: XldSpec, inputParts: Seq[InputPart], resourceDirectory: File) = {
    // Each repository item with the application's type and exact name renames the spec's ids. With
    // several matches, the renames are applied one after another.
    spec.getApplications.forEach { applicationSpec ⇒
      val app: Application = applicationSpec.getCi
      lookInRepository(app).forEach(updateCis(applicationSpec, app, _))
    }

    val applications = spec.getApplications.asScala.toList
    val deployables = applications.flatMap(application ⇒ application.getDeployables.asScala)

    // Ids were rewritten above, so the reference lookups below run against the renamed spec ids.
    // Exact references are resolved before relative ones.
    resolveRef(applications)
    resolveRelativeRef(applications)
    resolveDeployfileArtifacts(applications, inputParts, resourceDirectory)
    resolveApplicationFiles(applications, inputParts, resourceDirectory)
    resolveUrlArtifacts(deployables)
    DeployfileUtils.enrichSourceArtifacts(deployables)
  }

  def resolveDefinitions(spec: XldSpec, inputParts: Seq[InputPart], resourceDirectory: File) = {
    resolveDefinitionsRef(spec)
    resolveDefinitionFiles(spec.getDefinitions.asScala.toList, inputParts, resourceDirectory)
  }

  private def resolveDefinitionsRef(spec: XldSpec): Unit = {
    val list = spec.getDefinitions.asScala.flatMap(_.getRefs.asScala)
    list.foreach {
      ref ⇒ {
        // The target is taken from the spec's definitions when any definition yields it, and
        // otherwise read from the repository by id.
        ref.setValueToAllProperties(findRefInDefOrRepo(spec, ref))
      }
    }
  }

  private def updateCis(applicationSpec: ApplicationSpec, app: Application, ci: ConfigurationItemData) = {
    val id = app.getId
    val idToUpdate = ci.getId

    // String.replace swaps every occurrence of the old id, so children follow their parent. For
    // example, "Applications/app" matched to "Applications/dir/app" turns "Applications/app/1.0"
    // into "Applications/dir/app/1.0".
    updateCiId(id, idToUpdate)(app)
    DeployfileUtils.otherAppCis(applicationSpec).asJava.forEach(updateCiId(id, idToUpdate))

    applicationSpec.getRefs.forEach(updateCiRef(id, idToUpdate))
    applicationSpec.getRelRefs.forEach(updateCiRef(id, idToUpdate))
  }

  def lookInRepository(app: Application) = {
    val parameters = new SearchParameters().setType(app.getType).setName(app.getName).setExactNameSearch(true)
    val cis: java.util.List[ConfigurationItemData] = repositoryService.list(parameters)
    cis
  }

  private def resolveRef(applications: List[ApplicationSpec]): Unit = {
    // Exact id match
    def matchingCi(id: String)(ci: ConfigurationItem) = ci.getId == id

    applications.flatMap(application ⇒ application.getRefs.asScala).asJava.forEach(resolveCiRef(applications, matchingCi))
  }

  /**
   * Deployfile artifacts are bound as local file objects, while the files handled by resolveFiles
   * are bound as their text contents.
   */
  private def resolveDeployfileArtifacts(applications: List[ApplicationSpec], artifacts: Seq[InputPart], resourceDirectory: File): Unit = applications.flatMap(_.getDeployfileArtifacts.asScala).foreach {
    file ⇒
      val fileToUpload: File = readFromArtifacts(artifacts, file.getId, resourceDirectory)
      file.setValueToAllProperties(valueOf(fileToUpload))
  }

  def resolveApplicationFiles(applications: List[ApplicationSpec], artifacts: Seq[InputPart], resourceDirectory: File): Unit =
    applications.flatMap(application ⇒ application.getFiles.asScala).foreach(resolveFiles(artifacts, resourceDirectory))

  def resolveDefinitionFiles(definitions: List[DefinitionSpec], artifacts: Seq[InputPart], resourceDirectory: File): Unit =
    definitions.flatMap(definition ⇒ definition.getFiles.asScala).foreach(resolveFiles(artifacts, resourceDirectory))

  private def resolveFiles(artifacts: Seq[InputPart], resourceDirectory: File)(file: SpecFile): Unit = {
    val uploadedArtifact: File = readFromArtifacts(artifacts, file.getId, resourceDirectory)
    val source = Source.fromFile(uploadedArtifact)
    // The finally block closes the source even when reading fails.
    val fileContents = try source.mkString finally source.close()
    file.setValueToAllProperties(fileContents)
  }

  /**
   * Only the base name of the spec path is used, so "conf/app.properties" is looked up as
   * "app.properties". It is compared with each part's upload filename, and the first match is
   * copied over any same-named file in the resource directory.
   */
  private def readFromArtifacts(artifacts: Seq[InputPart], filePath: String, resourceDirectory: File): File = {
    val fileName = FilenameUtils.getName(filePath)
    val uploadedArtifact = new File(resourceDirectory, fileName)
    val part = artifacts.filter(artifact ⇒ getFileName(artifact.getHeaders) == uploadedArtifact.getName)
    // A spec file with no matching upload aborts resolution with this exception.
    if (part.isEmpty) throw new FileNotFoundException(s"$fileName not found in uploaded artifacts")
    using(part.head.getBody(classOf[InputStream], null)) { inputStream ⇒
      using(new FileOutputStream(uploadedArtifact)) { outputStream ⇒
        copy(inputStream, outputStream)
        uploadedArtifact
      }
    }
  }

  private def getFileName(header: MultivaluedMap[String, String]): String = {
    // For the header form-data; name="f"; filename="app.properties", the code takes the segment
    // starting with filename and splits it on the first "=". Stripping the quotes then gives
    // app.properties. A header without a filename segment makes head throw.
    header.getFirst("Content-Disposition").split(";").filter(_.trim.startsWith("filename")).head.split("=", 2)(1).trim.replaceAll("\"", "")
  }

  private def resolveRelativeRef(applications: List[ApplicationSpec]) {
    // Match on the id without its root, by containment
    def matchCi(id: String)(ci: ConfigurationItem) = CiUtils.getIdWithoutRoot(ci.getId).contains(CiUtils.getIdWithoutRoot(id))

    applications.flatMap(application ⇒ application.getRelRefs.asScala).asJava.forEach(resolveCiRef(applications, matchCi))
  }

  private def resolveCiRef(applications: List[ApplicationSpec], matchingCi: String ⇒ (ConfigurationItem) ⇒ Boolean)(ref: CiRef) = {
    ref.setValueToAllProperties(findRefInAppOrRepo(applications, matchingCi, ref))
  }

  private def findRefInDefOrRepo(spec: XldSpec, ref: com.torrotro.deployit.deployfile.Ref): ConfigurationItem = {
    val foundCis = spec.getDefinitions.asScala.flatMap { definitionSpec ⇒ DeployfileUtils.findFromDefinitionSpec(ref.getId)(definitionSpec) }
    // Only the first found item is used, and the repository read happens only when none is found.
    foundCis.headOption.getOrElse(repositoryService.read[ConfigurationItem](ref.getId))
  }

  private def findRefInAppOrRepo(applications: List[ApplicationSpec], matchingCi: String ⇒ (ConfigurationItem) ⇒ Boolean, ref: CiRef): ConfigurationItem = {
    val foundCis = applications.flatMap { applicationSpec ⇒ DeployfileUtils.findFromApplicationSpec(matchingCi(ref.getId))(applicationSpec) }
    foundCis.headOption.getOrElse(repositoryService.read[ConfigurationItem](ref.getId))
  }

  private def updateCiId(current: String, replaceWith: String)(ci: ConfigurationItem) {
    ci.setId(ci.getId.replace(current, replaceWith))
  }

  private def updateCiRef(current: String, replaceWith: String)(ci: CiRef) {
    ci.setId(ci.getId.replace(current, replaceWith))
  }
}
