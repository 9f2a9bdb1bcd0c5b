/*
 * Starts a Jackrabbit JCR repository from the given configuration and exposes it as a single
 * shared Repository. The constructor creates it, the post-construct hook passes it to the
 * initializer, and destroy shuts it down.
 */
package com.torrotro.deployit.jcr;

import com.torrotro.deployit.jcr.jackrabbit.JackrabbitRepositoryInitializer;
import com.torrotro.xlplatform.XlRepositoryFactory;
import com.torrotro.xlplatform.repository.XlJcrRepositoryInitializer;

import javax.annotation.PostConstruct;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;

import org.apache.jackrabbit.api.JackrabbitRepository;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JackrabbitRepositoryFactoryBean implements XlRepositoryFactory {

    private final XlJcrRepositoryInitializer xlJcrRepositoryInitializer;

    private final JackrabbitRepository repository;

    /**
     * The repository starts here, so a bad configuration throws RepositoryException before any
     * initialization runs.
     */
    public JackrabbitRepositoryFactoryBean(RepositoryConfig config, JackrabbitRepositoryInitializer xlJcrRepositoryInitializer) throws RepositoryException {
        this.xlJcrRepositoryInitializer = xlJcrRepositoryInitializer;
        logger.info("Starting JCR repository");
        this.repository = RepositoryImpl.create(config);
        logger.debug("Started JCR repository");
    }

    @PostConstruct
    public void initialize() {
        // Runs after construction, so the initializer always receives an already started
        // repository.
        xlJcrRepositoryInitializer.init(repository);
    }

    @Override
    public Repository getObject() {
        return repository;
    }

    public void destroy() {
        // getObject keeps returning this same instance after shutdown.
        repository.shutdown();
    }

    public Class<Repository> getObjectType() {
        return Repository.class;
    }

    /**
     * True because every getObject call returns the one repository created in the constructor.
     */
    public boolean isSingleton() {
        return true;
    }

    private final static Logger logger = LoggerFactory.getLogger(JackrabbitRepositoryFactoryBean.class);
}
