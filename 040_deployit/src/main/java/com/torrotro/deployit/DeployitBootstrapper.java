/*
 * Boots the application by parsing the command line, logging release info, then choosing between
 * setup and server start. An explicit setup request runs setup only; otherwise setup runs first
 * when no configuration exists, and the server starts afterwards.
 */
package com.torrotro.deployit;

import com.torrotro.deployit.setup.Setup;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Startup class for Deployit.
 */
public class DeployitBootstrapper {
    public static void main(String[] args) {
        DeployitOptions deployitOptions = DeployitOptions.parseCommandLine(args);
        // A null parse result ends the program before anything is logged or started.
        if (deployitOptions == null) {
            return;
        }

        ReleaseInfo releaseInfo = ReleaseInfo.getReleaseInfo();
        logger.info("Deployit version {} (built at {})", releaseInfo.getVersion(), releaseInfo.getDate());
        logger.info("(c) 2008-{} Example Software", new SimpleDateFormat("yyyy").format(new Date()));
        if (deployitOptions.isDoSetup()) {
            // Setup explicitly requested on the command line
            startSetup(deployitOptions);

        } else {
            if (!DeployitConfiguration.exists()) {
                // No configuration yet; perform setup before starting the server
                logger.error("Configuration not found...");
                startSetup(deployitOptions);
            } else if (deployitOptions.isReinitialize()) {
                // Reinitialize takes effect only with the setup flag, so here it is ignored and
                // the existing configuration is used.
                logger.warn("Not re-initializing as the -setup flag is missing.");
            }
            startServer(deployitOptions);
        }
    }

    private static void startServer(DeployitOptions deployitOptions) {
        logger.info("Starting server...");
        try {
            Server.start("Deployit Server", deployitOptions);
        } catch (Throwable e) {
            logger.error("Fatal error starting server", e);
        }
    }

    private static void startSetup(DeployitOptions deployitOptions) {
        logger.info("Starting setup...");
        Setup.setup(deployitOptions);
    }

    private static final Logger logger = LoggerFactory.getLogger(DeployitBootstrapper.class);
}
