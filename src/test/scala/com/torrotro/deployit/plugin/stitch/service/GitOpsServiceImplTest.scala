/*
 * Each test builds a local repository in a JUnit temp dir and points a GitSource at its file URI.
 * It then makes GitOpsServiceImpl fail, by a merge conflict or a refused push. The set of
 * git_source folders in java.io.tmpdir, taken before and after the call, must not grow.
 */
package com.torrotro.deployit.plugin.stitch.service

import java.io.File
import java.nio.file.{Files, Path}

import com.torrotro.deployit.plugin.stitch.configuration.git.GitUserCredentials
import com.torrotro.deployit.plugin.stitch.model.ci.GitSource
import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.RepositoryCrawler.{StitchRepositoryException, StitchRepositoryMergeConflictsException}
import org.eclipse.jgit.api.Git
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** A merge that ends in conflicts, and a branch deletion that fails, still delete the cloned repository's temporary folder. */
class GitOpsServiceImplTest {
  /**
   * Lists names in the temp directory that start with git_source. Comparing this set before and
   * after ignores folders left there by anything else.
   */
  private def clones() = new File(System.getProperty("java.io.tmpdir")).list((_, name) => name.startsWith("git_source")).toSet

  private def source(dir: Path) = {
    val source = new GitSource()
    // The repository URL is the directory's file URI, so cloning reads the local repository.
    source.setRepositoryUrl(dir.toUri.toString)
    source.setMasterBranchName("main")
    source
  }

  @Test def mergeBranchWithConflictsDeletesClonedFolder(@TempDir dir: Path): Unit = {
    // main is set as the initial branch to match the master branch name that source gives the
    // GitSource.
    val git = Git.init().setDirectory(dir.toFile).setInitialBranch("main").call()
    def commitLine(line: String): Unit = {
      Files.writeString(dir.resolve("rule.txt"), line)
      git.add().addFilepattern("rule.txt").call()
      git.commit().setMessage(line).setAuthor("a", "a@example.com").setCommitter("a", "a@example.com").call()
    }
    // Commits base, then feature on its own branch, then main on main. Both branches change the
    // same line of rule.txt after their common base, so merging feature into main conflicts.
    commitLine("base")
    git.checkout().setCreateBranch(true).setName("feature").call()
    commitLine("feature")
    git.checkout().setName("main").call()
    commitLine("main")
    git.close()
    val before = clones()
    // With all-null credentials the clone from the file URI still succeeds, and mergeBranch then
    // stops on the conflict.
    assertThrows(classOf[StitchRepositoryMergeConflictsException],
      () => new GitOpsServiceImpl().mergeBranch(GitUserCredentials(null, null, null, null, null, null), source(dir), "feature"))
    // No clone folder created by the call is left behind.
    assertEquals(Set(), clones() -- before)
  }

  @Test def deleteBranchThatFailsToPushDeletesClonedFolder(@TempDir dir: Path): Unit = {
    val git = Git.init().setDirectory(dir.toFile).setInitialBranch("main").call()
    git.commit().setMessage("base").setAuthor("a", "a@example.com").setCommitter("a", "a@example.com").call()
    // feature exists so that deleteBranch has a branch to remove before its push is refused.
    git.branchCreate().setName("feature").call()
    git.close()
    val before = clones()
    // a public (file) repository takes no push without credentials
    assertThrows(classOf[StitchRepositoryException],
      () => new GitOpsServiceImpl().deleteBranch(GitUserCredentials(null, null, null, null, null, null), source(dir), "feature"))
    // The failed push also leaves no new clone folder.
    assertEquals(Set(), clones() -- before)
  }
}
