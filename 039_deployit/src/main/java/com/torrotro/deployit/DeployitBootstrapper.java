package com.torrotro.deployit;

import com.torrotro.deployit.setup.Setup;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeployitBootstrapper {

    /**
     * Relative path, so it resolves against the process working directory.
     */
    private static final File DEFAULT_CONFIGURATION_FILE = new File("conf", "deployit.conf");

    public static void main(String[] args) {
        ServerLaunchOptions launchOptions = ServerLaunchOptions.parseCommandLine(args);
        // A null result stops the program before anything is logged.
        if (launchOptions == null)
        {
        	return;
        }

        ReleaseInfo releaseInfo = ReleaseInfo.getReleaseInfo();
        logger.info("Deployit version {} (built at {})", releaseInfo.getVersion(), releaseInfo.getDate());
        logger.info("(c) 2008-{} Acme Software", new SimpleDateFormat("yyyy").format(new Date()));
        ServerConfigFile serverConfigFile = new ServerConfigFile(DEFAULT_CONFIGURATION_FILE);

        if (launchOptions.isDoSetup()) {
            startSetup(launchOptions, serverConfigFile);
        } else {
            if (!serverConfigFile.exists()) {
                logger.error("Configuration not found...");
                // After setup finishes, control falls through and the server is started as well.
                startSetup(launchOptions, serverConfigFile);
            } else if (launchOptions.isReinitialize()) {
                // Reinitialize alone only warns; the server still starts normally.
                logger.warn("Not re-initializing as the -setup flag is missing.");
            } else if (launchOptions.isRecovery()) {
                logger.warn("Running in recovery mode.");
                (new Recovery(launchOptions, serverConfigFile)).run();
                // Returning here keeps recovery mode from also starting the server.
                return;
            }
            startServer(launchOptions, serverConfigFile);
        }
    }

    private static void startServer(ServerLaunchOptions launchOptions, ServerConfigFile serverConfigFile) {
        logger.info("Starting server...");
        try {
            Server.start("Deployit Server", launchOptions, serverConfigFile);
        } catch (Throwable e) {
            logger.error("Fatal error starting server", e);
        }
    }

    private static void startSetup(ServerLaunchOptions launchOptions, ServerConfigFile serverConfigFile) {
        (new Setup("Deployit Server", serverConfigFile, launchOptions)).run();
    }

    private static final Logger logger = LoggerFactory.getLogger(DeployitBootstrapper.class);

}
