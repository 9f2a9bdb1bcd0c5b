package com.torrotro.deployit.plugin.stitch.dao.jpa.configuration;

import org.springframework.transaction.annotation.Transactional;

import java.lang.annotation.*;

/** Runs the annotated Stitch repository methods in a transaction of the Stitch JPA unit (on the main data source). */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Transactional(transactionManager = StitchJpaUnit.TRANSACTION_MANAGER)
public @interface TransactionalStitchRepository {
}
