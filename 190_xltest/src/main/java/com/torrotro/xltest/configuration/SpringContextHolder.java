/*
 * Gives code that is not itself a Spring bean static access to the application context. Spring
 * fills the static field when it creates the holder bean declared in CommonContextConfig. Every
 * static getter then looks up beans by type or by name. A call made before that point meets a null
 * context and throws a NullPointerException.
 */
package com.torrotro.xltest.configuration;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.xlplatform.jcr.ModeShapeRepositoryFactoryBean;
import com.torrotro.xlplatform.repository.XlRepositoryConfig;
import com.torrotro.xltest.repository.EventRepository;
import com.torrotro.xltest.upgrade.jcr.XlTestViewUpgrader;

import org.elasticsearch.client.Client;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SpringContextHolder implements ApplicationContextAware {

    /**
     * The field is static and shared by all holder instances, so the last context set is the one
     * every getter uses.
     */
    private static ApplicationContext applicationContext = null;

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        SpringContextHolder.applicationContext = applicationContext;
    }

    public static RepositoryService getRepositoryService(){
        return applicationContext.getBean(RepositoryService.class);
    }

    public static EventRepository getEventRepository(){
        return applicationContext.getBean(EventRepository.class);
    }

    public static Client getElasticSearchClient(){
        return applicationContext.getBean(Client.class);
    }

    public static ModeShapeRepositoryFactoryBean modeShapeRepositoryFactoryBean() {
        // Calls the configuration classes' bean methods through the context, so they return the
        // container's instances. ContextConfig exists only under the production profile, so this
        // lookup fails in any other profile.
        ServerConfiguration serverConfiguration = applicationContext.getBean(CommonContextConfig.class).serverConfiguration();
        XlRepositoryConfig repositoryConfig = applicationContext.getBean(ContextConfig.class).repositoryConfig(serverConfiguration);
        return applicationContext.getBean(CommonContextConfig.class).getModeShapeFactory(repositoryConfig);
    }

    public static boolean loadDemoData() {
        // The primitive boolean bean is stored boxed, so it is looked up by its name as a Boolean.
        return applicationContext.getBean("xlt.load-demo-data", Boolean.class);
    }

    public static XlTestViewUpgrader xlTestViewUpgrader() {
        return applicationContext.getBean(XlTestViewUpgrader.class);
    }

}
