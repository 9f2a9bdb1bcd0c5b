/*
 * Command-line entry point for the server. main prepares logging and plugin folders, parses the
 * arguments (stopping quietly if parsing returns null), logs release info, warms the Jython
 * engine, then calls start. start chooses setup, recovery, the support tool or a normal server
 * start from the launch options and whether the config file exists. Except after recovery, it then
 * ensures the configuration is loaded and the password-encryption key installed, tracked by
 * isConfigAndPasswordInitDone, and starts the JMX agent. Any exception on that path is logged and
 * printed, and the process exits with status 1.
 */
package com.torrotro.deployit;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.typesafe.config.ConfigFactory;
import com.torrotro.deployit.log.LogbackHelper;
import com.torrotro.deployit.plugin.satellite.SatelliteCommunicatorSystem;
import com.torrotro.deployit.repository.XlRepositoryConfigFactoryBean;
import com.torrotro.deployit.security.SecretKeyHolder;
import com.torrotro.deployit.util.DeployitKeyStoreException;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.platform.script.jython.EngineInstance;
import com.torrotro.plugin.Xlp;
import com.torrotro.xlplatform.jmx.JMXAgent;
import com.torrotro.xlplatform.jmx.JMXSettings;
import com.torrotro.xlplatform.repository.XlRepositoryConfig;
import com.torrotro.xlplatform.repository.jackrabbit.crash.CrashTool;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeployitBootstrapper {
    public static void main(String[] args) {
        LogbackHelper.disableConsoleLoggerIfNeeded("STDOUT");
        LogbackHelper.enableJavaUtilLoggingBridge();
        setUpDefaultLogLevels();
        // The hotfix folder is created before Xlp.init so that it exists when passed as a plugin
        // source; it is listed ahead of the regular plugins folder.
        XL_HOTFIX_PLUGINS_FOLDER.mkdirs();
        Xlp.init(XL_PLUGIN_EXTENSION, Arrays.asList(XL_HOTFIX_PLUGINS_FOLDER, XL_PLUGINS_FOLDER), Arrays.asList(EXT_FOLDER));
        ServerLaunchOptions launchOptions = ServerLaunchOptions.parseCommandLine(args);
        if (launchOptions == null) {
            return;
        }
        ReleaseInfo releaseInfo = ReleaseInfo.getReleaseInfo();
        logger.info("XL Deploy version {} (built at {})", releaseInfo.getVersion() , releaseInfo.getDate());
        logger.info("(c) 2008-{} TorroTro", new SimpleDateFormat("yyyy").format(new Date()));
        initialiseJython();
        ServerConfigFile serverConfigFile = new ServerConfigFile(DEFAULT_CONFIGURATION_FILE);

        try {
            new DeployitBootstrapper(launchOptions, serverConfigFile).start();
            // Runs only if start returned without throwing, by which point
            // ServerConfiguration.getInstance() may have been set by
            // loadConfigAndInitPasswordEncryptionKey.
            setUpTrustStorePassword();
        } catch (Exception e) {
            logger.error("Could not start {}", "XL Deploy", e);
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * A trust store password already given as a system property is kept. Otherwise the configured
     * one is copied in, and nothing is set when the configuration instance or its password is
     * null.
     */
    static void setUpTrustStorePassword(){
        // Set trust store password if not already provided
        if (Objects.isNull(System.getProperty(JAVAX_NET_SSL_TRUST_STORE_PASSWORD)) && Objects.nonNull(ServerConfiguration.getInstance())
                && Objects.nonNull(ServerConfiguration.getInstance().getTrustStorePassword())) {
            System.setProperty(JAVAX_NET_SSL_TRUST_STORE_PASSWORD, ServerConfiguration.getInstance().getTrustStorePassword());
        }
    }


    private static void setUpDefaultLogLevels() {

        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        lc.getLogger("org.eclipse.jetty.server.session").setLevel(Level.WARN);
    }

    private final ServerLaunchOptions launchOptions;
    private final ServerConfigFile serverConfigFile;

    public DeployitBootstrapper(ServerLaunchOptions launchOptions, ServerConfigFile serverConfigFile) {
        this.launchOptions = launchOptions;
        this.serverConfigFile = serverConfigFile;
    }

    /**
     * With -setup, only setup runs before the config load and JMX start. Without it and with no
     * config file, setup runs and then execution falls through to the support or server start.
     * With a config file, the reinitialize flag is only warned about. Recovery runs
     * JackrabbitRecovery and returns early, skipping the config load and JMX. Otherwise support
     * mode runs CrashTool and the default starts the server.
     */
    private void start() {
        if (launchOptions.isDoSetup()) {
            startSetup(launchOptions, serverConfigFile);
        } else {
            if (!serverConfigFile.exists()) {
                logger.warn("Configuration not found...");
                startSetup(launchOptions, serverConfigFile);
            } else {
                if (launchOptions.isReinitialize()) {
                    logger.warn("Not re-initializing as the -setup flag is missing.");
                } else if (launchOptions.isRecovery()){
                    logger.warn("Running in recovery mode.");
                    new JackrabbitRecovery(launchOptions, serverConfigFile, getXlRepositoryConfig()).run();
                    return;
                }
            }
            if (launchOptions.isSupportMode()) {
                new CrashTool(getXlRepositoryConfig()).run();
            } else {
                startServer(launchOptions, serverConfigFile);
            }
        }

        // The support path already ran the load through getXlRepositoryConfig, which sets this
        // flag, so the load is not repeated here.
        if(!isConfigAndPasswordInitDone) {
            loadConfigAndInitPasswordEncryptionKey();
        }
        new JMXAgent().start(new JMXSettings(SatelliteCommunicatorSystem.loadConfig(ConfigFactory.load("system.conf"))));
    }

    private static void initialiseJython() {
        try {
            logger.info("Starting up Jython engine (might take a while)...");
            // Evaluating "True" forces the engine to start now. A failure is only logged as a
            // warning and startup continues.
            EngineInstance.jython().eval("True");
            logger.info("Jython engine loaded [" + EngineInstance.jython().getFactory().getEngineVersion() + "]");
        } catch(Exception e) {
            logger.warn("Exception while initialising jython engine", e);
        }
    }

    private static void startServer(ServerLaunchOptions launchOptions, ServerConfigFile serverConfigFile) {
        logger.info("Starting server...");
        try {
            // Throwable is caught, logged and rethrown, so a failed server start ends startup
            // before the config load and JMX start.
            Server.start("XL Deploy Server", launchOptions, serverConfigFile);
        } catch (Throwable e) {
            logger.error("Fatal error starting server", e);
            throw new RuntimeException("Fatal error starting server", e);
        }
    }

    private static void startSetup(ServerLaunchOptions launchOptions, ServerConfigFile serverConfigFile) {
        new XLDeploySetup("XL Deploy Server", serverConfigFile, launchOptions).run();
    }

    /**
     * Runs the config load and PasswordEncrypter initialisation before building the repository
     * configuration from the key held by SecretKeyHolder.
     */
    private XlRepositoryConfig getXlRepositoryConfig() {
        loadConfigAndInitPasswordEncryptionKey();
        return new XlRepositoryConfigFactoryBean(SecretKeyHolder.get()).getObject();
    }

    /**
     * A keystore password given on the command line overrides the one in the config file.
     * PasswordEncrypter is initialised before loadEncryptedPasswords and before any dirty
     * configuration is saved. A key store failure becomes a RuntimeException that ends startup. On
     * success, the config becomes the shared ServerConfiguration instance and the flag is set.
     */
    ServerConfiguration loadConfigAndInitPasswordEncryptionKey() {
        ServerConfiguration config = serverConfigFile.loadConfig(false, false);
        String repositoryKeyStorePassword;
        if(launchOptions.getRepositoryKeystorePassword() != null){
            repositoryKeyStorePassword = launchOptions.getRepositoryKeystorePassword();
        }
        else {
            repositoryKeyStorePassword = config.getRepositoryKeyStorePassword();
        }
        try {
            final SecretKey passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(repositoryKeyStorePassword);
            PasswordEncrypter.init(passwordEncryptionKey);
        } catch (DeployitKeyStoreException e) {
            throw new RuntimeException("Could not load the encryption key. The server will not start.", e);
        }
        config.loadEncryptedPasswords();
        serverConfigFile.saveDirtyConfiguration(config);
        ServerConfiguration.setInstance(config);
        isConfigAndPasswordInitDone = true;
        return config;
    }

    static final File DEFAULT_CONFIGURATION_FILE = new File("conf", "deployit.conf");
    private final static File EXT_FOLDER = new File("ext");
    private final static File XL_PLUGINS_FOLDER = new File("plugins");
    private final static File XL_HOTFIX_PLUGINS_FOLDER = new File("hotfix/plugins");
    private final static String XL_PLUGIN_EXTENSION = "xldp";

    private final static Logger logger = LoggerFactory.getLogger(DeployitBootstrapper.class);
    /**
     * Set only by loadConfigAndInitPasswordEncryptionKey; start reads it to avoid loading the
     * configuration a second time.
     */
    private boolean isConfigAndPasswordInitDone = false;
    static final String JAVAX_NET_SSL_TRUST_STORE_PASSWORD = "javax.net.ssl.trustStorePassword";
}
