/*
 * Builds the server's root Spring web context and puts the central configuration YAML files into
 * its environment, then registers binding for @ConfigurationProperties beans. Only YAML file names
 * shipped on the classpath are looked up, and a local file of the same name in the central
 * configuration folder replaces the shipped one. A local file with no shipped counterpart is never
 * read.
 */
package com.torrotro.deployit;

import java.io.File;
import java.io.IOException;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.context.properties.ConfigurationPropertiesBindingPostProcessor;
import org.springframework.boot.env.YamlPropertySourceLoader;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The server's root context: its environment holds the central configuration (each
 * centralConfiguration/*.yaml of the server home, else the shipped one), which the
 * {@code @ConfigurationProperties} beans are bound from.
 */
public class XLWebApplicationContext extends XmlWebApplicationContext {

    @Override
    protected void initPropertySources() {
        super.initPropertySources();
        MutablePropertySources sources = getEnvironment().getPropertySources();
        try {
            // The classpath*: prefix searches every classpath root, so YAML files from several
            // jars are all found.
            for (Resource shipped : new PathMatchingResourcePatternResolver().getResources("classpath*:" + XldServerPaths.CENTRAL_CONFIG_PATH + "/*.yaml")) {
                File local = new File(XldServerPaths.CENTRAL_CONFIG_FOLDER, shipped.getFilename());
                Resource resource = local.exists() ? new FileSystemResource(local) : shipped;
                for (PropertySource<?> source : new YamlPropertySourceLoader().load(resource.getFilename(), resource)) {
                    // Appended after the standard sources, so system properties and environment
                    // variables win on a key clash.
                    sources.addLast(source);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the central configuration", e);
        }
    }

    @Override
    protected void loadBeanDefinitions(DefaultListableBeanFactory beanFactory) throws IOException {
        super.loadBeanDefinitions(beanFactory);
        // Spring calls this after initPropertySources during refresh, so binding sees the YAML
        // sources.
        ConfigurationPropertiesBindingPostProcessor.register(beanFactory);
    }
}
