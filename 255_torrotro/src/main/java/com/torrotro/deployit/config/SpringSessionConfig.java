/*
 * Configures HTTP sessions stored through JDBC. The constructor sets the inactivity timeout from
 * the server's client session timeout and the cleanup schedule from the common settings. The two
 * autowired setter overrides tie the session store to the beans qualified as mainDataSource and
 * mainTransactionManager.
 */
package com.torrotro.deployit.config;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.core.config.XldConfig;
import com.torrotro.xlplatform.settings.CommonSettings;

import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Configuration;
import org.springframework.session.jdbc.config.annotation.SpringSessionDataSource;
import org.springframework.session.jdbc.config.annotation.web.http.JdbcHttpSessionConfiguration;
import org.springframework.transaction.PlatformTransactionManager;

@Configuration
public class SpringSessionConfig extends JdbcHttpSessionConfiguration {
    public SpringSessionConfig(XldConfig xldConfig) {
        ServerConfiguration serverConfiguration = ServerConfiguration.getInstance();
        // Minutes are converted to seconds and narrowed to int, so 30 minutes gives 1800 seconds
        // before an idle session expires.
        int sessionTimeoutSeconds = (int) TimeUnit.MINUTES.toSeconds(serverConfiguration.getClientSessionTimeoutMinutes());
        super.setMaxInactiveIntervalInSeconds(sessionTimeoutSeconds);

        // The settings are built over the root config, and their session section supplies the cron
        // expression that schedules removal of expired sessions.
        CommonSettings commonSettings = new CommonSettings(xldConfig.rootConfig());
        super.setCleanupCron(commonSettings.session().cleanupCron());
    }

    // This overriding method ensures that the mainDataSource is always used, ignoring extra datasources that are provided.
    @Override
    @Autowired
    public void setDataSource(@SpringSessionDataSource ObjectProvider<DataSource> springSessionDataSource, @Qualifier("mainDataSource") ObjectProvider<DataSource> dataSource) {
        super.setDataSource(springSessionDataSource, dataSource);
    }

    // This overriding method ensures that the mainTransactionManager is always used, ignoring extra ones that are provided.
    @Override
    @Autowired
    public void setTransactionManager(@Qualifier("mainTransactionManager") PlatformTransactionManager transactionManager) {
        super.setTransactionManager(transactionManager);
    }
}
