/*
 * Checks that CheckGitConnectionStep returns FAIL when the repository gives back an item that is
 * only a mocked ConfigurationItem and not a Git source type. The mocked repository sits in the
 * global StitchServiceHolder for the run.
 */
package com.torrotro.deployit.plugin.stitch.steps

import com.torrotro.deployit.plugin.api.flow.{ExecutionContext, StepExitCode}
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.plugin.stitch.service.StitchServiceHolder
import com.torrotro.deployit.repository.RepositoryService
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mockito.Mockito.{mock, when}

/** A connection check whose item is not a Git source fails the step, though the ClassCastException has no cause. */
class CheckGitConnectionStepTest {
  @Test def notAGitSourceFailsTheStep(): Unit = {
    val ci = mock(classOf[ConfigurationItem])
    when(ci.getId).thenReturn("Configuration/notGit")
    val repository = mock(classOf[RepositoryService])
    // The stub answers read only for this id; for any other id Mockito returns null.
    when(repository.read[ConfigurationItem]("Configuration/notGit")).thenReturn(ci)
    // Keeps the holder's earlier service so the finally can restore it, even when execute or the
    // assertion throws.
    val previous = StitchServiceHolder.getRepositoryService
    StitchServiceHolder.setRepositoryService(repository)
    try assertEquals(StepExitCode.FAIL, CheckGitConnectionStep(ci).execute(mock(classOf[ExecutionContext])))
    finally StitchServiceHolder.setRepositoryService(previous)
  }
}
