/*
 * Provides the command whitelist as a Spring bean: a builder that parses one fixed JSON file into
 * a hierarchical configuration and picks up edits to that file without a restart.
 */
package com.torrotro.deployit.config;

import com.torrotro.deployit.XldServerPaths;

import java.io.File;

import org.apache.commons.configuration2.JSONConfiguration;
import org.apache.commons.configuration2.builder.ConfigurationBuilderEvent;
import org.apache.commons.configuration2.builder.ReloadingFileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CommandWhitelistConfig {
    @Bean
    public ReloadingFileBasedConfigurationBuilder<JSONConfiguration> reloadingCommandWhitelistConfig() {
        Parameters params = new Parameters();
        File confFile = XldServerPaths.XL_COMMAND_WHITELIST_CONFIG_FILE;
        // The builder itself is the bean, not a JSONConfiguration, so consumers should call
        // getConfiguration on each use to see reloaded content; a configuration fetched once would
        // not change.
        ReloadingFileBasedConfigurationBuilder<JSONConfiguration> builder = new ReloadingFileBasedConfigurationBuilder<>(JSONConfiguration.class)
                .configure(params.hierarchical()
                        .setFile(confFile));
        // Re-read the file if it has changed whenever a configuration is requested
        builder.addEventListener(ConfigurationBuilderEvent.CONFIGURATION_REQUEST, event -> builder.getReloadingController().checkForReloading(null));
        return builder;
    }
}
