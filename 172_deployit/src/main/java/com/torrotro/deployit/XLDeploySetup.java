/*
 * Supplies the JCR setup with a Jackrabbit-backed repository factory. The Jackrabbit configuration
 * is built from a repository config keyed by the secret key from SecretKeyHolder, and is paired
 * with an initializer for the supplied repository config.
 */
package com.torrotro.deployit;

import com.torrotro.deployit.jcr.JackrabbitRepositoryFactoryBean;
import com.torrotro.deployit.jcr.jackrabbit.JackrabbitRepositoryConfigurationFactoryBean;
import com.torrotro.deployit.jcr.jackrabbit.JackrabbitRepositoryInitializer;
import com.torrotro.deployit.repository.XlRepositoryConfigFactoryBean;
import com.torrotro.deployit.security.SecretKeyHolder;
import com.torrotro.deployit.setup.JcrSetup;
import com.torrotro.xlplatform.XlRepositoryFactory;

import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.springframework.core.io.Resource;

public class XLDeploySetup extends JcrSetup {

    public XLDeploySetup(String deployItHomeDirName, ServerConfigFile deployitConfigFile, ServerLaunchOptions deployitOptions) {
        super(deployItHomeDirName, deployitConfigFile, deployitOptions);
    }

    /**
     * Each call builds a fresh config through the factory bean, keyed by the current
     * SecretKeyHolder value.
     */
    protected XlpJcrRepositoryConfig getXlpRepositoryConfig() {
        return new XlRepositoryConfigFactoryBean(SecretKeyHolder.get()).getObject();
    }

    /**
     * The Jackrabbit configuration comes from getXlpRepositoryConfig, while the config passed in
     * feeds only the initializer.
     */
    protected XlRepositoryFactory getXlRepositoryFactory(Resource homeDirResource, XlpJcrRepositoryConfig deployitRepositoryConfig) {
        try {
            RepositoryConfig repositoryConfig = new JackrabbitRepositoryConfigurationFactoryBean(getXlpRepositoryConfig(), true).getObject();
            JackrabbitRepositoryInitializer repositoryInitializer = new JackrabbitRepositoryInitializer(deployitRepositoryConfig);
            return new JackrabbitRepositoryFactoryBean(repositoryConfig, repositoryInitializer);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
