/*
 * Validates a rules-file request by chaining checks from other services: the file naming
 * convention, the branch of the source and duplicate names for a new file, and a check of the
 * source against the rule for file content. Content checks for a new file run against a local
 * repository that is prepared first and always cleaned afterwards.
 */
package com.torrotro.deployit.plugin.stitch.service

import com.torrotro.deployit.core.rest.dto.NewRulesFileDTO
import com.torrotro.deployit.repository.RepositoryService
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class RuleFileValidationServiceImpl(@Autowired rulesFileService: RulesFileService ,
                                    @Autowired changeSetService: ChangeSetService,
                                    @Autowired repositoryService: RepositoryService,
                                    @Autowired gitOpsService: GitOpsService) extends RuleFileValidationService {

  /**
   * The steps run in this order, and the first one to throw stops the rest, so a badly named file
   * is rejected before its branch or duplicates are looked at.
   */
  override def validateNewRuleFile(newRulesFileDTO: NewRulesFileDTO): Unit = {
    rulesFileService.validateFileNamingConvention(newRulesFileDTO.fileName)
    changeSetService.validateBranch(newRulesFileDTO.sourceId, newRulesFileDTO.branch)
    rulesFileService.checkDuplicateFileName(newRulesFileDTO)
  }

  override def validateNewRuleFileContent(newRulesFileDTO: NewRulesFileDTO): Unit = {
    // The repository is prepared before the try, so if preparation throws there is nothing to
    // clean, and if it succeeds the finally block runs.
    val localRepo = RulesFileService.prepareLocalRepository(newRulesFileDTO)(repositoryService, gitOpsService)

    try {
      validateNewRuleFile(newRulesFileDTO)
      rulesFileService.validateSourceWithRule(newRulesFileDTO, localRepo)
    } finally {
      // Runs even when a check throws, so the local copy is removed on both success and failure.
      gitOpsService.clean(localRepo._1, localRepo._2)
    }
  }

  /**
   * Content of an updated file skips the naming and duplicate checks and checks the source without
   * a prepared local repository.
   */
  override def validateUpdatedRuleFileContent(newRulesFileDTO: NewRulesFileDTO): Unit = {
    changeSetService.validateBranch(newRulesFileDTO.sourceId, newRulesFileDTO.branch)
    rulesFileService.validateSourceWithRule(newRulesFileDTO)
  }

}
