/*
 * Builds GeneralSettings from the XLD_CONFIGURATIONS table through the main JdbcTemplate, reading
 * one flag per call.
 */
package com.torrotro.deployit.core.service;

import ai.digital.deploy.settings.GeneralSettings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/** The general settings kept in XLD_CONFIGURATIONS; a setting not stored is off. */
@Service
public class GeneralSettingsService {
    static final String PAT_ENABLE_FOR_SSO = "deploy.configuration.setting.general.pat_enable_for_sso";

    @Autowired
    @Qualifier("mainJdbcTemplate")
    private JdbcTemplate jdbcTemplate;

    public GeneralSettings getGeneralSettings() {
        // Every row stored under the key is read, and the flag is true if any value is "true" in
        // any letter case; no row, a null value or any other text gives false.
        return new GeneralSettings(jdbcTemplate.queryForList("select config_value from XLD_CONFIGURATIONS where config_key = ?", String.class, PAT_ENABLE_FOR_SSO)
                .stream().anyMatch(Boolean::parseBoolean));
    }
}
