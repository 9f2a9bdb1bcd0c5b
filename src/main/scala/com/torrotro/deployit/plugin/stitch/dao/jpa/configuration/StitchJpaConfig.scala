package com.torrotro.deployit.plugin.stitch.dao.jpa.configuration

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Configuration
import org.springframework.data.jpa.repository.config.EnableJpaRepositories
import org.springframework.transaction.annotation.EnableTransactionManagement

/**
 * Enables annotation-driven transactions and Spring Data JPA repositories under the stitch jpa
 * package, bound to the mainTransactionManager bean. With default transactions off, inherited CRUD
 * methods open no transaction of their own.
 */
@EnableTransactionManagement
@EnableJpaRepositories(
  basePackages = Array("com.torrotro.deployit.plugin.stitch.dao.jpa"),
  transactionManagerRef = "mainTransactionManager",
  enableDefaultTransactions = false
)
@Configuration
@Autowired
class StitchJpaConfig {
}
