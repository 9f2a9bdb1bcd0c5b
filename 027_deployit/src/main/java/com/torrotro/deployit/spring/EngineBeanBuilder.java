/*
 * Spring configuration that lazily builds a TaskExecutionEngine bean from the Archive and
 * RepositoryFactory beans injected into its fields.
 */
package com.torrotro.deployit.spring;

import com.torrotro.deployit.engine.spi.services.RepositoryFactory;
import com.torrotro.deployit.engine.tasker.Archive;
import com.torrotro.deployit.engine.tasker.TaskExecutionEngine;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
@Lazy
public class EngineBeanBuilder{

  @Autowired
  private Archive archive;

  /**
   * The SpEL expression #{recoveryDir} resolves to the bean named recoveryDir, not to a property
   * placeholder.
   */
  @Value("#{recoveryDir}")
  private String recoveryDir;

  @Bean
  public TaskExecutionEngine engine(){
    // Field injection finishes before Spring calls this method, so repositoryAdapter is already
    // set even though it is declared further down.
    return new TaskExecutionEngine(archive, repositoryAdapter);
  }

  @Autowired
  private RepositoryFactory repositoryAdapter;

}
