package com.torrotro.deployit.plugin.stitch.dao.jpa.configuration;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;
import java.util.Map;

/**
 * The JPA unit of the Stitch entities on the main data source; its tables come from the main changelog,
 * so Hibernate only validates them.
 */
@Configuration
public class StitchJpaUnit {
    public static final String TRANSACTION_MANAGER = "stitchTransactionManager";

    @Bean
    public LocalContainerEntityManagerFactoryBean entityManagerFactory(@Qualifier("mainDataSource") DataSource mainDataSource) {
        LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
        factory.setDataSource(mainDataSource);
        factory.setPackagesToScan("com.torrotro.deployit.plugin.stitch.model");
        factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
        factory.setJpaPropertyMap(Map.of("hibernate.hbm2ddl.auto", "validate"));
        return factory;
    }

    /**
     * Its transactions take a connection of their own: a JDBC transaction of the main transaction manager
     * may hold the data source's connection on the thread already.
     */
    @Bean(name = TRANSACTION_MANAGER)
    public JpaTransactionManager stitchTransactionManager(EntityManagerFactory entityManagerFactory) {
        return new JpaTransactionManager(entityManagerFactory) {
            @Override
            public void afterPropertiesSet() {
            }
        };
    }
}
