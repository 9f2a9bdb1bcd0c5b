/*
 * Fills a test repository with groups of environments. Each group builds its servers once,
 * optionally adds a host, and then creates nrEnvs environments that all share that same container
 * list. createEnvironments calls these builders with fixed counts, log sizes, step counts and
 * delays, and uses server callbacks for group-specific properties.
 */
package dsl

import com.torrotro.deployit.plugin.api.udm.{Container, Environment}
import com.torrotro.deployit.plugin.test.v3._

trait EnvironmentUtils {

  def createEnvironments(c: Creator) = {
    createSchoolEnvironment(c)

    createEnvsWithServersAndHost(c, 10, 1, "host", 1, 1)

    createEnvsWithServers(c, 10, 1, "tiny", 1, 1)
    createEnvsWithServers(c, 25, 2, "small", 1, 5)
    createEnvsWithServers(c, 25, 20, "large", 1, 20)
    createEnvsWithServers(c, 10, 1, "new", 1, 1)
    createEnvsWithServers(c, 3, 1, "slow", 1, 1, 2000)
    // Servers here are parallelServer0 to parallelServer2. Only names ending in "2" get
    // deploymentGroup 2, so parallelServer2 sits alone in group 2 and the other two in group 1.
    createEnvsWithServers(c, 3, 3, "parallel", 1, 2, 500, serversCallback = { s =>
      s.setProperty("deploymentGroup", if (s.getName.endsWith("2")) 2 else 1)
    })
    createEnvsWithServers(c, 3, 3, "staging", 1, 2, 500, serversCallback = { s =>
      s.setProperty("stagingDirectoryPath", "/tmp")
    })

  }

  def createSchoolEnvironment(c: Creator): Environment = {
    c.environment("0school")(List(
      c.classroom("classroom") { e =>
      }
    ))
  }

  def createEnvsWithServers(c: Creator, nrEnvs: Int, nrServers: Int, name: String, kbLog: Int, nrSteps: Int, delayMillis: Int = 100, numberOfBlocks: Int = 10, serversCallback: DummyJeeServer => Unit = { s => }) = {
    createEnvs(c, name, nrEnvs, createServers(c, nrServers, name, kbLog, nrSteps, delayMillis, numberOfBlocks, serversCallback))
  }

  def createEnvsWithServersAndHost(c: Creator, nrEnvs: Int, nrServers: Int, name: String, kbLog: Int, nrSteps: Int, delayMillis: Int = 100) = {
    // The block count and server callback are not passed here, so these servers use the default of
    // 10 blocks and no extra setup.
    val servers = createServers(c, nrServers, name, kbLog, nrSteps, delayMillis)
    val host = List(c.host("Host-with-" + name + "Server") { h: DummyHost =>
      h.setOs("Unix")
      h.setAddress("localhost")
      h.setUsername("admin")
      h.setPassword("admin")
      h.setAccessMethod("FTP")
    })

    createEnvs(c, name, nrEnvs, servers ++ host)

  }

  def createServers(c: Creator, nrServers: Int, name: String, kbLog: Int, nrSteps: Int, delayMillis: Int = 100, numberOfBlocks: Int = 10, serversCallback: DummyJeeServer => Unit = { s => }): List[_ <: Container] = {
    (for (i <- 0 until nrServers) yield {
      c.server(s"${name}Server$i") { s: DummyJeeServer =>
        s.setAmountOfKBLogFiles(kbLog)
        s.setNumberOfSteps(nrSteps)
        s.setStepDelayTimeInMilliSeconds(delayMillis)
        s.setNumberOfCreateStepBlocks(numberOfBlocks)
        s.setHostName("dummy.host")
        // Runs after the defaults are set, so a callback can override any of them.
        serversCallback(s)
      }
    }).toList
  }

  def createEnvs(c: Creator, name: String, nrEnvs: Int, containers: List[_ <: Container]): Unit = {
    // The index appears both before and after the name, e.g. "0tinyEnv0", "1tinyEnv1". Every
    // environment gets the same containers list, and the yielded values are discarded.
    for (i <- 0 until nrEnvs) yield c.environment(s"$i" + name + s"Env$i")(containers)
  }
}
