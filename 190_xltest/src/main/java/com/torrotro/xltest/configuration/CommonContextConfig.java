/*
 * Spring configuration with no profile that scans the validation, upgrade, API, serialization,
 * service and repository packages and declares the beans they depend on. Most of the string and
 * boolean beans each read one key from the Typesafe Config bean, and other classes inject them by
 * bean name with a qualifier. The JCR template, built over the injected javax.jcr.Repository and
 * the repository credentials, feeds the JCR repository service. That service is wrapped in a
 * ValidatingRepository, which the adapter and holder beans then receive. Because this is a
 * @Configuration class, calls between its own bean methods, such as config() or licenseFile(),
 * return the container's single instance rather than building a new one.
 */
package com.torrotro.xltest.configuration;

import com.typesafe.config.Config;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.core.rest.api.MetadataServiceImpl;
import com.torrotro.deployit.engine.api.MetadataService;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.repository.JcrRepositoryService;
import com.torrotro.deployit.repository.RepositoryAdapter;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.RepositoryServiceHolder;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.deployit.upgrade.Upgrader;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.license.service.LicenseService;
import com.torrotro.license.service.LicenseServiceImpl;
import com.torrotro.xlplatform.jcr.ModeShapeRepositoryFactoryBean;
import com.torrotro.xlplatform.repository.XlRepositoryConfig;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;
import com.torrotro.xlt.plugin.api.testrun.TestRunsRepository;
import com.torrotro.xltest.SystemProperties;
import com.torrotro.xltest.repository.EventRepository;
import com.torrotro.xltest.repository.EventRepositoryImpl;
import com.torrotro.xltest.repository.ValidatingRepository;
import com.torrotro.xltest.service.ReportService;
import com.torrotro.xltest.service.licenseinstallservice.LicenseInstallService;
import com.torrotro.xltest.service.licenseinstallservice.LicenseInstallServiceImpl;
import com.torrotro.xltest.upgrade.jcr.XlTestViewUpgrader;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.SecretKey;
import javax.jcr.Credentials;
import javax.jcr.RepositoryException;

import org.elasticsearch.client.Client;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(value = {
        "com.torrotro.deployit.service.validation",
        "com.torrotro.xlplatform.upgrade",
        "com.torrotro.xltest.api",
        "com.torrotro.xltest.serialize",
        "com.torrotro.xltest.service",
        "com.torrotro.xltest.repository"
})
public class CommonContextConfig {

    // Each named bean below reads one key through config(). Typesafe Config throws if the key is
    // missing, or if getBoolean meets a value that is not a boolean, and that stops context
    // startup.
    @Bean(name = "xlt.license.server-url")
    public String licenseServerUrl() {
        return config().getString("xlt.license.server-url");
    }

    @Bean(name = "xlt.license.file")
    public String licenseFile() {
        return config().getString("xlt.license.file");
    }

    @Bean(name = "xlt.elasticsearch.data")
    public String elasticSearchBaseDir() {
        return config().getString("xlt.elasticsearch.data");
    }

    @Bean(name = "xlt.elasticsearch.http")
    public boolean elasticSearchHttpServer() {
        return config().getBoolean("xlt.elasticsearch.http");
    }

    @Bean(name = "xlt.elasticsearch.port-range")
    public String elasticSearchPort() {
        return config().getString("xlt.elasticsearch.port-range");
    }

    @Bean(name = "xlt.authentication.method")
    public String authenticationMethod() {
        return config().getString("xlt.authentication.method");
    }

    @Bean(name = "xlt.truststore.location")
    public String keystoreLocation() {
        return config().getString("xlt.truststore.location");
    }

    @Bean
    public MetadataService metadataService() {
        return new MetadataServiceImpl();
    }

    @Bean
    public Repository repository(RepositoryService repositoryService, Validator validator) {
        // The RepositoryService injected here is the validating wrapper built by
        // repositoryService(), not the raw JCR service.
        return new RepositoryAdapter(repositoryService, validator, null);
    }

    @Bean
    public RepositoryServiceHolder repositoryServiceHolder(RepositoryService repositoryService) {
        return new RepositoryServiceHolder(repositoryService);
    }

    @Bean
    public LicenseService licenseService() throws IOException {
        // licenseFile() goes through the configuration proxy, so this uses the same configured
        // path as licenseInstallService(). An IOException while building the service propagates
        // and stops context startup.
        return new LicenseServiceImpl(licenseFile(), "XL TestView", "3");
    }

    @Bean
    public LicenseInstallService licenseInstallService(LicenseService licenseService){
            // Gets the same license file path, the LicenseService bean and the configured license
            // server URL.
            return new LicenseInstallServiceImpl(licenseFile(), licenseService, licenseServerUrl());
    }

    @Bean
    public ServerConfiguration serverConfiguration() {
        ServerConfiguration serverCfg = new ServerConfiguration();
        // setDefaults() fills in the default settings, and ContextConfig later takes the admin
        // password supplier from this instance.
        serverCfg.setDefaults();
        return serverCfg;
    }

    @Bean
    public RepositoryService repositoryService(JcrTemplate jcrTemplate, Validator validator) throws IOException, RepositoryException {

        // init() sets up the shared PasswordEncrypter with this key, and it runs before
        // getInstance() fetches that instance below.
        final SecretKey secretKey = DeployitKeys.getPasswordEncryptionKey("keyStorePassword");
        PasswordEncrypter.init(secretKey);

        PasswordEncrypter passwordEncrypter = PasswordEncrypter.getInstance();
        // licenseService() returns the container's singleton, the same instance that the license
        // controller and the install service receive.
        JcrRepositoryService jcrRepositoryService = new JcrRepositoryService(jcrTemplate, passwordEncrypter, licenseService());

        // The license validator is initialised before the service is handed out, and the
        // ValidatingRepository wrapper routes callers of RepositoryService through the validator.
        jcrRepositoryService.initializeLicenseValidator();
        return new ValidatingRepository(jcrRepositoryService, validator);
    }

    @Bean
    @Autowired
    public JcrTemplate jcrTemplate(javax.jcr.Repository jcrRepository, XlRepositoryConfig repositoryConfig){
        // The credentials value from the repository config is cast to javax.jcr.Credentials, so a
        // value of any other type fails here with a ClassCastException.
        return new JcrTemplate(jcrRepository, (Credentials) repositoryConfig.credentials().get());
    }

    @Bean
    @Autowired
    public ModeShapeRepositoryFactoryBean getModeShapeFactory(XlRepositoryConfig repositoryConfig){
        return new ModeShapeRepositoryFactoryBean(repositoryConfig);
    }

    @Bean
    public EventRepository eventRepository(Client client) throws NoSuchMethodException{
        // The Elasticsearch Client comes from the context, and any NoSuchMethodException raised
        // during construction fails context startup.
        return new EventRepositoryImpl(client);
    }

    @Bean
    public ReportService reportService(TestRunsRepository testRunsRepository, AutowireCapableBeanFactory beanFactory){
        return new ReportService(testRunsRepository, beanFactory);
    }

    @Bean
    public ExecutorService executorService(){
        // A cached pool creates threads on demand and reuses idle ones, and it sets no fixed upper
        // limit on the number of threads.
        return Executors.newCachedThreadPool();
    }

    @Bean
    public SpringContextHolder springContextHolder(){
        // Registering the holder as a bean is what makes Spring call its setApplicationContext and
        // fill the static context.
        return new SpringContextHolder();
    }

    @Bean
    public Upgrader upgrader(JcrTemplate jcrTemplate, RepositoryVersionService repositoryVersionService) {
        return new XlTestViewUpgrader(jcrTemplate, repositoryVersionService);
    }

    @Bean
    public Config config() {
        // SystemProperties.getConfig() supplies the Config that the named property beans above and
        // WebSecurityConfig read from.
        Config config = SystemProperties.getConfig();
        return config;
    }


}
