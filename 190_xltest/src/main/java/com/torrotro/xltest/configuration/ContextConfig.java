/*
 * Defines beans that exist only under the production profile: the demo-data flag, server info, the
 * XL repository config and the Elasticsearch client factory. Because the class depends on that
 * profile, SpringContextHolder lookups of this class or of the demo-data flag fail in any other
 * profile. It takes the ServerConfiguration and the three Elasticsearch property beans from
 * CommonContextConfig, matching the property beans by qualifier name.
 */
package com.torrotro.xltest.configuration;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.engine.api.dto.ServerInfo;
import com.torrotro.xlplatform.repository.RepositoryConfigurationSource;
import com.torrotro.xlplatform.repository.XlRepositoryConfig;
import com.torrotro.xltest.ServerInfoProvider;
import com.torrotro.xltest.SystemProperties;
import com.torrotro.xltest.XltRepositoryConfig;
import com.torrotro.xltest.elasticsearch.ElasticSearchClientFactoryBean;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile("production")
public class ContextConfig {

    @Bean(name = "xlt.load-demo-data")
    public boolean loadDemoData() {
        // Reads straight from SystemProperties rather than through the Config bean, and a missing
        // key throws at startup.
        return SystemProperties.getConfig().getBoolean("xlt.load-demo-data");
    }

    @Bean
    public ServerInfo serverInfo() {
        return ServerInfoProvider.provide();
    }

    @Bean
    @Autowired
    public XlRepositoryConfig repositoryConfig(ServerConfiguration serverConfiguration) {
        // Repository settings come from a repository.json source, and the admin password is passed
        // as the ServerConfiguration supplier rather than as a resolved value.
        final RepositoryConfigurationSource repoConfigSource = new RepositoryConfigurationSource("repository.json");
        XlRepositoryConfig cfg = new XltRepositoryConfig("xlt", serverConfiguration.getAdminPasswordSupplier(), repoConfigSource);
        return cfg;
    }

    @Bean
    @Autowired
    public ElasticSearchClientFactoryBean getElasticSearchFactory(@Qualifier("xlt.elasticsearch.data") String elasticSearchBaseDir,
                                                                  @Qualifier("xlt.elasticsearch.http") boolean elasticSearchHttpServer,
                                                                  @Qualifier("xlt.elasticsearch.port-range") String elasticSearchPort) throws Exception {
        // The values are injected by the bean names declared in CommonContextConfig, so the
        // qualifiers must match those names exactly.
        ElasticSearchClientFactoryBean elasticSearchFactory = new ElasticSearchClientFactoryBean();
        elasticSearchFactory.setPathData(elasticSearchBaseDir);
        elasticSearchFactory.setHttpEnabled(elasticSearchHttpServer);
        elasticSearchFactory.setPortRange(elasticSearchPort);
        return elasticSearchFactory;
    }

}
