/*
 * Scans the central configuration folder for `.yaml` files and loads each one as a map. It passes
 * the map through `YamlPropertySourceEncryptor` using the injected `DeployTextEncryptor`. A file
 * is rewritten only when some password value was newly encrypted. The parser is built once per
 * instance with block-style dumping, so rewritten files use indented block layout instead of
 * inline flow collections.
 */
package com.torrotro.deployit.config.encryptor

import java.nio.charset.StandardCharsets.UTF_8
import java.io.{File, FileInputStream}
import java.nio.file.{Files, Paths}

import com.torrotro.deployit.XldServerPaths.CENTRAL_CONFIG_FOLDER
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import org.yaml.snakeyaml.DumperOptions.FlowStyle
import org.yaml.snakeyaml.{DumperOptions, Yaml}



@Component
class CentralConfigEncryptor {
  @Autowired
  var textEncryptor: DeployTextEncryptor = _
  val yamlParser: Yaml = createYamlParser()

  // Encrypts plain-text password values in every YAML file of the central configuration folder
  def run(): Unit = {
    if (CENTRAL_CONFIG_FOLDER.exists()) {
        CENTRAL_CONFIG_FOLDER.list().filter(_.endsWith(".yaml")).toList.foreach { file =>
        val ccFile = new File(s"$CENTRAL_CONFIG_FOLDER/$file")
          val fileInputStream = new FileInputStream(ccFile)
          try {

            // The file's top level must be a mapping; a top-level list fails this cast.
            val input: java.util.Map[String, AnyRef] = yamlParser.load(fileInputStream).asInstanceOf[java.util.Map[String, AnyRef]]

            val output = new YamlPropertySourceEncryptor(textEncryptor).process(input)

            val hasChanges =  output._1
            if (hasChanges) {
              val newContent = yamlParser.dump(output._2);
              // The file is overwritten from the dumped map, so its original comments and
              // formatting are lost.
              Files.write(Paths.get(ccFile.getPath), newContent.getBytes(UTF_8))
            }
          } finally {
            fileInputStream.close()
          }
        }
    }
  }

  private def createYamlParser(): Yaml = {
    val options = new DumperOptions()
    options.setPrettyFlow(true)
    options.setDefaultFlowStyle(FlowStyle.BLOCK)
    new Yaml(options)
  }
}
