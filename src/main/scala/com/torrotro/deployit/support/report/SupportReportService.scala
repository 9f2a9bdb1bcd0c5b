/*
 * Builds a support report on the most deployed applications in a time window, and can render last
 * year's top ten as JSON. topNDeployedApplications gets ranked rows from SupportReportRepository
 * and reads their DeployedApplication CIs in one batch into a work directory made from a temporary
 * directory. For each CI found, it gathers artifact statistics from the deployeds, a count of
 * resolved placeholders and the slowest archived tasks with their slowest steps. Rows whose CI is
 * not returned are dropped.
 */
package com.torrotro.deployit.support.report

import java.io.FileNotFoundException
import java.lang.reflect.UndeclaredThrowableException
import java.nio.file.Path

import com.torrotro.deployit.core.rest.json.TopNDeployedApplicationsReportLinesJsonWriter
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.artifact.{Artifact, DerivedArtifact}
import com.torrotro.deployit.plugin.api.udm.{Container, Deployable, Deployed, DeployedApplication}
import com.torrotro.deployit.repository.WorkDir
import com.torrotro.deployit.repository.placeholders.ResolvedPlaceholderRepository
import com.torrotro.deployit.repository.sql.CiRepository
import com.torrotro.deployit.task.archive.TaskArchive
import com.torrotro.overthere.local.LocalFile
import com.torrotro.xlplatform.sugar.TempDirectorySugar
import grizzled.slf4j.Logging
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

import scala.collection.JavaConverters._

@Service
class SupportReportService @Autowired()(supportReportRepository: SupportReportRepository,
                                        resolvedPlaceholderRepository: ResolvedPlaceholderRepository,
                                        ciRepository: CiRepository,
                                        taskArchive: TaskArchive,
                                        topNDeployedApplicationsReportLinesJsonWriter: TopNDeployedApplicationsReportLinesJsonWriter
                                       ) extends TempDirectorySugar with Logging {

  /**
   * Read depth passed to ciRepository.read when loading the application CIs.
   */
  private val CI_REPOSITORY_READ_DEPTH = 3
  /**
   * Caps both the tasks kept per application and the slowest steps kept per task.
   */
  private val NUMBER_OF_TOP_TASKS = 5

  /**
   * Filters only by environment and deployed application name; every other filter is left as None.
   */
  private def getAmountOfResolvedPlaceholders(environmentId: String, deployedApplicationName: String): Int = {
    resolvedPlaceholderRepository.countAllResolvedPlaceholdersForEnvironment(environmentId,
      None, None, None, Some(deployedApplicationName), None)
  }

  /**
   * Reads the archived task in full and returns its step count with the topN longest step
   * durations, longest first. For example, steps of 4000, 9000 and 1000 ms with topN 2 give (3,
   * Seq(9000, 4000)).
   */
  private def stepScan(taskId: String, topN: Int = NUMBER_OF_TOP_TASKS): (Int, Seq[Long]) = {
    val taskReader = taskArchive.getTask(taskId)
    val archivedTask = taskReader.fully
    val slowestSteps = archivedTask.getSteps.asScala
      .map { step => step.getCompletionDate.getMillis - step.getStartDate.getMillis }
      .sorted(Ordering.Long.reverse)
      .take(topN)
      .toSeq
    (archivedTask.getNrSteps, slowestSteps)
  }


  /**
   * Pairs each input row with its CI, or with None when the batch read returned no CI for that id,
   * keeping the input order. Empty input returns at once without calling the repository.
   */
  private def getDeployedApplicationCis(topApplications: Seq[TopNDeployedApplicationData], workDir: WorkDir): Seq[(TopNDeployedApplicationData, Option[DeployedApplication])] = {
    if (topApplications.isEmpty) {
      Seq.empty
    } else {
      // Grouping by id and taking headOption keeps a single CI per id, even if the read returns
      // duplicates.
      val deployedApplicationIdToDeployedApplication = ciRepository.read[DeployedApplication](
        topApplications.map(_.deployedApplicationId).asJava
        , workDir
        , CI_REPOSITORY_READ_DEPTH
        , true
        , false
        , true
      ).asScala.groupBy(_.getId).mapValues(_.headOption)
      topApplications.map{topApplication =>
        (topApplication, deployedApplicationIdToDeployedApplication.get(topApplication.deployedApplicationId).flatten)
      }
    }
  }

  /**
   * One fold step over a deployed. The placeholder count comes from the deployed itself when it is
   * a DerivedArtifact, and it is added in every branch. The file length of an Artifact deployable
   * goes into the on or off bucket, depending on its scanPlaceholders property.
   */
  private def evalArtifactsFromDeployed(artifacts: Artifacts, deployed: Deployed[_ <: Deployable, _ <: Container]): Artifacts = {

    val numberOfResolvedPlaceholders = deployed match {
      case a: DerivedArtifact[_] => a.getPlaceholders.size()
      case _ => 0
    }

    deployed.getDeployable match {
      case artifact: Artifact =>
        try {
          val artifactSize = artifact.getFile.length()
          if (artifact.getProperty("scanPlaceholders").asInstanceOf[Boolean]) {
            artifacts.copy(
              scanPlaceholdersOn = artifacts.scanPlaceholdersOn.newSize(artifactSize),
              numberOfResolvedPlaceholders = artifacts.numberOfResolvedPlaceholders + numberOfResolvedPlaceholders
            )
          } else {
            artifacts.copy(
              scanPlaceholdersOff = artifacts.scanPlaceholdersOff.newSize(artifactSize),
              numberOfResolvedPlaceholders = artifacts.numberOfResolvedPlaceholders + numberOfResolvedPlaceholders
            )
          }
        } catch {
          // A missing file arrives wrapped in UndeclaredThrowableException, and it is counted as
          // not found rather than as an error.
          case e: UndeclaredThrowableException if e.getUndeclaredThrowable.isInstanceOf[FileNotFoundException] =>
            artifacts.copy(
              numberNotFoundArtifacts = artifacts.numberNotFoundArtifacts + 1,
              numberOfResolvedPlaceholders = artifacts.numberOfResolvedPlaceholders + numberOfResolvedPlaceholders
            )
          // Any other failure, including the Boolean cast of scanPlaceholders, is logged and
          // counted as an error, so the fold goes on with the next deployed.
          case e: Throwable =>
            logger.warn(s"Unknown error during collecting artifact data", e)
            artifacts.copy(
              numberArtifactsErrors = artifacts.numberArtifactsErrors + 1,
              numberOfResolvedPlaceholders = artifacts.numberOfResolvedPlaceholders + numberOfResolvedPlaceholders
            )
        }
      case _ =>
        artifacts.copy(
          numberOfResolvedPlaceholders = artifacts.numberOfResolvedPlaceholders + numberOfResolvedPlaceholders
        )
    }
  }

  /**
   * Only deployeds whose type is udm.Artifact or a subtype are folded, starting from an empty
   * Artifacts().
   */
  private def deployedsScan(deployedApplicationCi: DeployedApplication): Artifacts = {
    val artifactType = Type.valueOf("udm.Artifact")

    deployedApplicationCi.getDeployeds.asScala
      .filter(_.getType.instanceOf(artifactType))
      .foldLeft(Artifacts())(evalArtifactsFromDeployed)
  }

  /**
   * The result is sorted again by duration and cut to five, so at most five tasks come back,
   * longest first. Each task costs a full archive read in stepScan.
   */
  private def getTopTasks(begin: DateTime, end: DateTime, deployedApplicationCi: DeployedApplication, topApplication: TopNDeployedApplicationData): Seq[TopTask] = {
    val archivedTasks = supportReportRepository.topNTasks(begin, end, NUMBER_OF_TOP_TASKS, deployedApplicationCi, topApplication)
      .sortBy(_.durationMillis)
      .reverse
      .take(NUMBER_OF_TOP_TASKS)
    archivedTasks.map { task =>
      val (numberOfSteps, slowestStepsDurationMillis) = stepScan(task.taskId)
      TopTask(task.durationMillis, numberOfSteps, slowestStepsDurationMillis, task.taskId)
    }
  }

  def topNDeployedApplications(begin: DateTime, end: DateTime, topN: Int): Seq[TopNDeployedApplicationsReportLine] = {

    val deployedApplications = supportReportRepository.topNDeployedApplications(begin, end, topN)

    withTempDirectory{tempDir: Path =>
      val workDir: WorkDir = new WorkDir(LocalFile.from(tempDir.toFile))
      // Mapping over the Option and then flattening drops applications whose CI was not found.
      getDeployedApplicationCis(deployedApplications, workDir).map { case (topApplication, deployedApplicationCiMaybe) =>
        deployedApplicationCiMaybe.map { deployedApplicationCi =>

          val artifacts = deployedsScan(deployedApplicationCi)
          val amountOfResolvedPlaceholders: Int = getAmountOfResolvedPlaceholders(topApplication.environmentId, deployedApplicationCi.getName)
          val topTasks = getTopTasks(begin, end, deployedApplicationCi, topApplication)
          // A null orchestrator list becomes an empty Seq.
          val orchestrator = Option(deployedApplicationCi.getOrchestrator).map(_.asScala).toSeq.flatten

          // Lines are ordered by amountOfDeployeds, highest first, by sorting ascending and then
          // reversing.
          TopNDeployedApplicationsReportLine(
            topApplication.amountOfDeployeds
            , amountOfResolvedPlaceholders
            , artifacts
            , topTasks
            , orchestrator
            , deployedApplicationCi.isOptimizePlan
            , topApplication.deployedApplicationId
            , topApplication.environmentId
          )
        }
      }.flatten.sortBy(_.amountOfDeployeds).reverse
    }
  }

  /**
   * The window runs from one year before now to one day after now, ranking the top 10.
   */
  def top10DeployedApplicationsInYearJson(): String = {
    val end = DateTime.now()
    val begin = end.minusYears(1)
    val lines = topNDeployedApplications(begin, end.plusDays(1), 10)
    topNDeployedApplicationsReportLinesJsonWriter.toJson(lines.asJava)
  }
}
