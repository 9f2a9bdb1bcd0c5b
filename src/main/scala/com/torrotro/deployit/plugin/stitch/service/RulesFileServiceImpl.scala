/*
 * Checks a proposed rules file against a cloned Git source. The name must match the crawler's
 * declared prefixes and suffixes, no file may already sit at the target path, and the repository
 * must still crawl once the file is written in. Each single-argument check clones the source
 * itself, runs its two-argument counterpart inside Try, cleans the clone, then rethrows any
 * failure. Callers already holding a clone pass it to the two-argument forms, which leave cleanup
 * to them.
 */
package com.torrotro.deployit.plugin.stitch.service

import com.torrotro.deployit.core.rest.dto.NewRulesFileDTO
import com.torrotro.deployit.core.rest.exception.{NewRulesFileException, StitchException}
import com.torrotro.deployit.plugin.stitch.service.engine.index.ExecutionLogger
import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.RepositoryCrawler.{StitchRepositoryException, stitchDeclarationFilePrefixes, stitchDeclarationFileSuffixes}
import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.adapter.FolderSourceEntryAdapter
import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.RepositoryCrawler
import com.torrotro.deployit.repository.RepositoryService
import org.eclipse.jgit.api.Git
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

import java.io.{File, FileWriter, PrintWriter}
import java.nio.file.Path
import scala.util.{Failure, Try, Using}

@Service
@Autowired
class RulesFileServiceImpl(repositoryService: RepositoryService, gitOpsService: GitOpsService, repositoryCrawler: RepositoryCrawler) extends RulesFileService {

  override def validateFileNamingConvention(fileName: String): Unit = {
    // Both a listed prefix and a listed suffix are required, so a name with a valid prefix but an
    // unlisted ending is rejected.
    if (!stitchDeclarationFilePrefixes.exists(prefix => fileName.startsWith(prefix)) ||
      !stitchDeclarationFileSuffixes.exists(suffix => fileName.endsWith(suffix))) {
      throw NewRulesFileException(s"File name does not follow the naming convention")
    }
  }

  override def checkDuplicateFileName(newRulesFileDTO: NewRulesFileDTO): Unit = {
    val clonedGitRepository = prepareLocalRepository(newRulesFileDTO)
    val result = Try(checkDuplicateFileName(newRulesFileDTO, clonedGitRepository))
    // Cleanup runs before the result is inspected, so a failing check does not leave the clone
    // behind.
    gitOpsService.clean(clonedGitRepository._1, clonedGitRepository._2)
    result match {
      case Failure(exception) => throw exception
      case _ =>
    }
  }

  override def checkDuplicateFileName(newRulesFileDTO: NewRulesFileDTO, clonedRepo: (Git, File, String)): Unit = {
    // An empty directory means the repository root, where only top-level files are compared, by
    // exact name.
    if (newRulesFileDTO.directory.isEmpty) {
      if (clonedRepo._2.listFiles().filter(x => x.isFile)
        .exists(x => x.getName == newRulesFileDTO.fileName)
      ) {
        throw NewRulesFileException("File name is already taken in root directory.");
      }
    } else {
      checkDirectoryTree(clonedRepo._2, newRulesFileDTO.directory, newRulesFileDTO.fileName)
    }
  }

  override def validateSourceWithRule(newRulesFileDTO: NewRulesFileDTO): Unit = {
    val localRepo = prepareLocalRepository(newRulesFileDTO)
    val result = Try(validateSourceWithRule(newRulesFileDTO, localRepo))
    gitOpsService.clean(localRepo._1, localRepo._2)
    result match {
      case Failure(exception) => throw exception
      case _ =>
    }
  }

  /**
   * The new file is written into the given clone and left there. On a shared clone, run
   * checkDuplicateFileName first, or it will find this file.
   */
  override def validateSourceWithRule(newRulesFileDTO: NewRulesFileDTO, clonedRepo: (Git, File, String)): Unit = {
    val (_, localRepoDir, _) = clonedRepo

    // Write the new rules file into the clone, then crawl the clone to validate it
    insertFileToLocalRepo(newRulesFileDTO, localRepoDir)

    // A StitchRepositoryException from the crawl is wrapped in a StitchException with an empty
    // message. Other errors pass through as they are.
    Try {
      repositoryCrawler.crawl(FolderSourceEntryAdapter(localRepoDir.toPath))(new ExecutionLogger)
    } match {
      case Failure(e: StitchRepositoryException) =>
        throw StitchException("", e)
      case Failure(exception) =>
        throw exception
      case _ =>
    }
  }

  private def insertFileToLocalRepo(newRulesFileDTO: NewRulesFileDTO, localRepoDir: File): Unit = {
    val repoPath = localRepoDir.getAbsolutePath
    val directory = newRulesFileDTO.directory
    val fileName = newRulesFileDTO.fileName
    val basePath = Path.of(repoPath).normalize()
    val fullFilePath = Path.of(repoPath, directory, fileName).normalize()
    // Normalising resolves ".." segments, so a directory that escapes the clone is refused before
    // any write. So is a path that resolves to the clone root itself.
    if (!fullFilePath.startsWith(basePath) || fullFilePath.equals(basePath)) {
      throw NewRulesFileException(s"File path must be inside the repository [$directory/$fileName]")
    }

    // Append is false, so an existing file is overwritten. A failed open or write surfaces as a
    // StitchException naming the path.
    Using(new PrintWriter(new FileWriter(fullFilePath.toFile, false))) {
      writer => writer.write(newRulesFileDTO.content)
    }.getOrElse(throw StitchException(s"Could not write to file ${fullFilePath.toAbsolutePath}"))
  }

  private def prepareLocalRepository(newRulesFileDTO: NewRulesFileDTO): (Git, File, String) =
    RulesFileService.prepareLocalRepository(newRulesFileDTO)(repositoryService, gitOpsService)

  // Recursively walks the tree, failing if a file already exists at fileDirectory/fileName
  private def checkDirectoryTree(dir: File, fileDirectory: String, fileName: String): Unit = {
    dir.listFiles().foreach(file => {
      if (file.isFile) {
        // Separators become "/" and runs of slashes collapse. For directory "a/" and name
        // "r.yaml", any file whose path ends in "/a/r.yaml" matches, at whatever depth it sits.
        if (file.getAbsolutePath.replace("\\", "/").endsWith(("/" + fileDirectory + "/" + fileName).replaceAll("/+", "/"))) {
          throw NewRulesFileException(s"File name is already taken in selected directory [$fileDirectory]")
        }
      } else
        checkDirectoryTree(file, fileDirectory, fileName)
    })
  }
}
