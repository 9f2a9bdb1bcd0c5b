/*
 * Exposes the as-code apply and generate operations as a Spring controller that reports each
 * outcome as an XLDAsCodeResult instead of throwing. Apply parses the YAML text with the injected
 * parser and default sugar settings, then hands the Definition to the interpreter service and
 * wraps the string form of its response. Generate builds a generator config from the flags, asks
 * the generator service for definitions and wraps them in a writer configuration. Both operations
 * turn any exception into a failed result carrying its message and its stack trace text.
 */
package com.torrotro.deployit.core.rest;

import com.torrotro.ascode.service.spec.InterpreterContext;
import com.torrotro.ascode.yaml.dto.AsCodeResponse;
import com.torrotro.ascode.yaml.model.Definition;
import com.torrotro.ascode.yaml.writer.DefinitionWriter;
import com.torrotro.deployit.ascode.service.DefinitionInterpreterService;
import com.torrotro.deployit.ascode.service.generator.DefinitionGeneratorService;
import com.torrotro.deployit.ascode.yaml.parser.XLDDefinitionParser;
import com.torrotro.deployit.ascode.yaml.sugar.XLDSugar;
import com.torrotro.deployit.core.rest.resteasy.Workdir;
import com.torrotro.deployit.engine.api.XLDAsCodeService;
import com.torrotro.deployit.engine.api.dto.XLDAsCodeResult;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import scala.Option;
import scala.collection.immutable.List;

/**
 * Implementation of XLDAsCodeService that applies and generates DevOps-as-Code YAML.
 */
@Controller
public class XLDAsCodeServiceImpl implements XLDAsCodeService {
  
  private static final Logger logger = LoggerFactory.getLogger(XLDAsCodeServiceImpl.class);
  /**
   * Each operation passes its own constant to the Workdir annotation, so apply and generate use
   * distinct prefixes.
   */
  private static final String AS_CODE_APPLY_PREFIX = "as-code-apply";
  private static final String AS_CODE_GENERATE_PREFIX = "as-code-generate";
  
  /**
   * Set only in the constructor. The interpreter serves apply, the generator serves generate, and
   * the parser is used only by parseYamlContent.
   */
  private final DefinitionInterpreterService asCodeInterpretationService;
  private final DefinitionGeneratorService generatorService;
  private final XLDDefinitionParser parser;
  
  @Autowired
  public XLDAsCodeServiceImpl(DefinitionInterpreterService asCodeInterpretationService, 
                             DefinitionGeneratorService generatorService,
                             XLDDefinitionParser parser) {
    this.asCodeInterpretationService = asCodeInterpretationService;
    this.generatorService = generatorService;
    this.parser = parser;
    logger.debug("XLDAsCodeServiceImpl bean created successfully");
    
  }

  @Workdir(prefix = AS_CODE_APPLY_PREFIX, clean = Workdir.Clean.ONLY_ON_EXCEPTION)
  public XLDAsCodeResult apply(String yamlContent) {
    // Null input is logged as length 0 here. The null only fails later, in parseYamlContent, and
    // the catch below turns that into a failed result.
    logger.debug("XLDAsCodeServiceImpl.apply() called with YAML content length: {}", yamlContent != null ? yamlContent.length() : 0);
    
    // This diagnostic block has its own try, so a failure while reading process details only logs
    // a warning and never stops the apply.
    try {
      String currentUser = System.getProperty("user.name");
      String javaVersion = System.getProperty("java.version");
      String processId = String.valueOf(ProcessHandle.current().pid());
      String workingDir = System.getProperty("user.dir");
      
      logger.info("=== MASTER NODE EXECUTION INFO ===");
      logger.info("XLDAsCodeServiceImpl.apply() - User: {}, PID: {}, Java: {}", 
                  currentUser, processId, javaVersion);
      logger.info("Working Directory: {}", workingDir);
      logger.info("Thread: {}", Thread.currentThread().getName());
      logger.info("==================================");
    } catch (Exception e) {
      logger.warn("Could not retrieve master node execution info: {}", e.getMessage());
    }
    
    logger.debug("Applying DevOps-as-Code YAML via XLDAsCodeService");
    
    try {
      // Parse the YAML using the built-in parser and sugar system
      Definition definition = parseYamlContent(yamlContent);
      
      // The context pairs the parsed definition with an empty Option as its second argument.
      AsCodeResponse response = asCodeInterpretationService.interpret(new InterpreterContext(definition, Option.empty()));
      
      logger.debug("DevOps-as-Code apply successful");
      if (response != null && logger.isDebugEnabled()) {
        if (response.changes().isDefined()) {
          // The cast narrows the value taken out of the Scala Option to Changes. This block runs
          // only when debug logging is enabled.
          final AsCodeResponse.Changes changes = (AsCodeResponse.Changes) response.changes().get();
          logger.debug("Changes detected: {}", changes);
        } else {
          logger.debug("No changes detected in response");
        }
        if (response.errors().isDefined()) {
          logger.warn("Errors in response: {}", response.errors().get());
        }
      }
      // Reaching this line means no exception was thrown, so success is reported. The content is
      // the response's string form, or the literal "null response" when the interpreter returned
      // null.
      return new XLDAsCodeResult(true, "DevOps-as-Code YAML applied successfully", 
                                response != null ? response.toString() : "null response", null);
    } catch (Exception e) {
      logger.error("Failed to apply DevOps-as-Code YAML: {}", e.getMessage(), e);
      // The failure result carries the prefixed message, no content and the rendered stack trace.
      return new XLDAsCodeResult(false, "Failed to apply YAML: " + e.getMessage(), null, getStackTrace(e));
    }
  }
  
  @Workdir(prefix = AS_CODE_GENERATE_PREFIX, clean = Workdir.Clean.ONLY_ON_EXCEPTION)
  public XLDAsCodeResult generate(String path, boolean globalPermissions, boolean roles, boolean users, 
                                 boolean includeSecrets, boolean includeDefaults) {
    logger.debug("Generating DevOps-as-Code YAML via XLDAsCodeService for path: {}", path);

    try {
      // Create generator config; an empty path means no path filter
      DefinitionGeneratorService.GeneratorConfig config = new DefinitionGeneratorService.GeneratorConfig(
          Option.apply(path).filter(p -> p != null && !p.isEmpty()),
          globalPermissions, roles, users, includeSecrets
      );

      // Generate definitions using the generator service
      List<Definition> definitions = generatorService.generate(config);
      
      // Create the YAML writer configuration
      DefinitionWriter.WriterConfig writerConfig = new DefinitionWriter.WriterConfig(
          definitions, includeSecrets, includeDefaults
      );

      logger.debug("DevOps-as-Code generation successful");
      String generatedContent = writerConfig.toString();
      return new XLDAsCodeResult(true, "DevOps-as-Code YAML generated successfully", 
                                generatedContent, null);
    } catch (Exception e) {
      logger.error("Failed to generate DevOps-as-Code YAML: {}", e.getMessage(), e);
      return new XLDAsCodeResult(false, "Failed to generate YAML: " + e.getMessage(), null, getStackTrace(e));
    }
  }
  
  /**
   * Parse YAML content using the built-in XLDDefinitionParser with sugar expansion.
   */
  private Definition parseYamlContent(String yamlContent) {
    try {
      // Use the built-in parser with sugar support
      return parser.parse(new ByteArrayInputStream(yamlContent.getBytes()), XLDSugar.defaultConfig());
    } catch (Exception e) {
      // Any parse failure is rethrown as IllegalArgumentException with the original kept as its
      // cause. This includes the NullPointerException from getBytes on null input. The caller's
      // catch then reports the full chain.
      throw new IllegalArgumentException("Failed to parse YAML content: " + e.getMessage(), e);
    }
  }
  
  private String getStackTrace(Exception e) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    // printStackTrace writes the trace and its cause chain into the StringWriter, so the returned
    // text matches what would appear on standard error.
    e.printStackTrace(pw);
    return sw.toString();
  }
}
