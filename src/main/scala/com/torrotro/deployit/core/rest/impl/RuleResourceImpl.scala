/*
 * REST handlers for Stitch rules: list rules from a Git branch or from the paged store, read one
 * rule and its external files, validate new or updated rule files, and save a rule file through
 * Git. Reads and validations use the inherited no-argument permission check, while saving requires
 * EDIT_REPO on the target source.
 */
package com.torrotro.deployit.core.rest.impl

import java.util.UUID
import javax.ws.rs.core.Context

import com.torrotro.deployit.core.rest.dto._
import com.torrotro.deployit.core.rest.exception.CreateOrUpdateTypeException
import com.torrotro.deployit.core.rest.{RuleResource, StitchResource}
import com.torrotro.deployit.core.rest.view._
import com.torrotro.deployit.engine.api.dto.{Ordering, Paging, SaveFileDto}
import com.torrotro.deployit.plugin.stitch.service._
import com.torrotro.deployit.security.permission.PlatformPermissions.EDIT_REPO
import org.jboss.resteasy.spi.HttpResponse
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Controller

@Controller
@Autowired
class RuleResourceImpl
(
  ruleService: RuleService,
  rulesFileService: RulesFileService,
  ruleGitOpsService: RuleGitOpsService,
  changeSetService: ChangeSetService,
  ruleFileValidationService: RuleFileValidationService) extends StitchResource with RuleResource {

  @Context
  var response: HttpResponse = _

  /**
   * This overload reads from the given source and branch through the Git service; namespace and
   * pattern become None when null.
   */
  override def list(namespaceId: UUID, namePattern: String, sourceId: String, branchName: String): List[RuleListItemView] = {
    checkPermissions()
    ruleGitOpsService.list(Option(namespaceId), Option(namePattern), sourceId, branchName)
  }

  /**
   * This overload reads the paged store, and only the page's items are returned as the body.
   */
  override def list(namespaceId: UUID, namePattern: String, order: Ordering, paging: Paging): List[RuleListItemView] = {
    checkPermissions()
    val page = ruleService.list(Option(namespaceId), Option(namePattern), paging, order)
    addPaginationHeaders(page, response)
    page.items
  }

  override def getRule(id: UUID): RuleWithContentView = {
    checkPermissions()
    ruleService.findOne(id)
  }

  override def getRuleExternalFiles(id: UUID): List[ExternalFilesView] = {
    checkPermissions()
    ruleService.getRuleExternalFilesList(id)
  }

  override def createOrUpdate(saveFileDto: SaveFileDto): Unit = {
    checkPermissions(saveFileDto.sourceId, EDIT_REPO)

    val newRulesFileDto = new NewRulesFileDTO(saveFileDto.sourceId, saveFileDto.directory, saveFileDto.fileName, saveFileDto.branch, saveFileDto.stitchRule)
    // The request type selects the validation. CreateType runs the new-file validation and
    // UpdateType runs the updated-file validation, and each then saves the same saveFileDto. Any
    // other value throws CreateOrUpdateTypeException, which names both allowed types. The
    // EDIT_REPO check above runs even for a type that ends up rejected.
    if(saveFileDto.`type` == SaveFileDto.CreateType) {
      ruleFileValidationService.validateNewRuleFileContent(newRulesFileDto)
      ruleGitOpsService.save(saveFileDto)
    } else if (saveFileDto.`type` == SaveFileDto.UpdateType) {
      ruleFileValidationService.validateUpdatedRuleFileContent(newRulesFileDto)
      ruleGitOpsService.save(saveFileDto)
    } else {
      throw new CreateOrUpdateTypeException(s"Type [${saveFileDto.`type`}] is not allowed. Only types [${SaveFileDto.CreateType}, ${SaveFileDto.UpdateType}] are allowed.")
    }
  }

  override def validateNewRulesFile(newRulesFileDTO: NewRulesFileDTO): Unit = {
    checkPermissions()
    ruleFileValidationService.validateNewRuleFile(newRulesFileDTO)
  }

  override def validateUpdateRulesFileAndReturnContent(updateRulesFileDTO: UpdateRulesFileDTO): RuleWithSourceContentView = {
    checkPermissions()
    // The branch is validated before the rule is looked up by namespace, name and branch within
    // that source.
    changeSetService.validateBranch(updateRulesFileDTO.sourceId, updateRulesFileDTO.branch)
    ruleGitOpsService.getRuleByFullNameAndBranch(updateRulesFileDTO.namespace, updateRulesFileDTO.name, updateRulesFileDTO.branch, updateRulesFileDTO.sourceId)
  }
}
