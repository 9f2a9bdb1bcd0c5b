/*
 * Defines a fixed dataset that, inside one create block, builds four packages from "dummy.ear" and
 * four single environments that differ only in server count and step count, all through the
 * mixed-in helpers.
 */
package datasets

import com.torrotro.deployit.rest.test.api.DataSet
import dsl.{EarUtils, EnvironmentUtils}

object RepositoryPerformanceSet extends DataSet with EarUtils with EnvironmentUtils {

  override def name() = "RepositoryPerformanceSet"

  /**
   * The arguments are ignored, so every run produces the same set.
   */
  override def generateSet(args_unused: List[String]) {

    create { c =>

      createPackageWithDummyEar(c, "PERFORM_APP_100_PACK", 100, 2,"dummy.ear")
      createPackageWithDummyEar(c, "PERFORM_APP_1000_PACK", 1000, 2,"dummy.ear")
      createPackageWithDummyEar(c, "PERFORM_APP_10000_PACK", 10000, 2,"dummy.ear")
      createPackageWithDummyEar(c, "PERFORM_APP_SINGLE", 1, 1,"dummy.ear")

      // Only nrServers and nrSteps vary; for example, the last call pairs 100 servers with 100
      // steps.
      createEnvsWithServers(c, nrEnvs=1, nrServers=1, "PERFORM_ENV_1SER_100_Steps", kbLog = 1, nrSteps = 100, numberOfBlocks = 1)
      createEnvsWithServers(c, nrEnvs=1, nrServers=1, "PERFORM_ENV_1SER_1000_Steps", kbLog = 1, nrSteps = 1000, numberOfBlocks = 1)
      createEnvsWithServers(c, nrEnvs=1, nrServers=1, "PERFORM_ENV_1SER_10000_Steps", kbLog = 1, nrSteps = 10000, numberOfBlocks = 1)
      createEnvsWithServers(c, nrEnvs=1, nrServers=100, "PERFORM_ENV_100_SERVERS_100_Steps", kbLog = 1, nrSteps = 100, numberOfBlocks = 1)
    }
  }
}
