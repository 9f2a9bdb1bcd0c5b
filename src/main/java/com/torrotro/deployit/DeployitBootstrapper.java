/*
 * Starts the server process. main sets up logging, creates the hotfix plugin folder, initialises
 * the plugin system, parses the command line and warms up Jython, then hands over to a
 * bootstrapper. The bootstrapper's start method rejects legacy conf files, runs setup and/or the
 * server, loads the configuration and password encryption key at most once per instance, and then
 * starts JMX and optional Kamon metrics. After start returns, main copies the trust store password
 * into a JVM system property, and any exception ends the process with exit code 1.
 */
package com.torrotro.deployit;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.typesafe.config.Config;
import com.torrotro.deployit.log.LogbackHelper;
import com.torrotro.deployit.setup.Setup;
import com.torrotro.deployit.util.DeployitKeyStoreException;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.platform.script.jython.EngineInstance;
import com.torrotro.plugin.Xlp;
import com.torrotro.xlplatform.config.ConfigLoader;
import com.torrotro.xlplatform.jmx.JMXAgent;
import com.torrotro.xlplatform.jmx.JMXSettings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.crypto.SecretKey;

import kamon.Kamon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeployitBootstrapper {

    /**
     * Standard JSSE system property key; it is package-visible so other code in the package can
     * use the same name.
     */
    static final String JAVAX_NET_SSL_TRUST_STORE_PASSWORD = "javax.net.ssl.trustStorePassword";
    private static final String XL_JMX_KEY = "xl.jmx";
    private static final String KAMON_KEY = "kamon";
    /**
     * Paths are relative to the working directory; if any one of these exists at start, startup is
     * aborted.
     */
    private static final List<File> DEPRECATED_SYSTEM_CONFIG_FILES = Arrays.asList(
            new File("conf", "system.conf"),
            new File("conf", "maven.conf"),
            new File("conf", "extensions.conf"),
            new File("conf", "planner.conf"),
            new File("conf", "scheduler.conf")
    );

    private final ServerLaunchOptions launchOptions;

    private final ServerConfigFile serverConfigFile;

    /**
     * Set only at the end of a successful loadConfigAndInitPasswordEncryptionKey, and read by
     * start so that call is not repeated.
     */
    private boolean isConfigAndPasswordInitDone = false;

    public static void main(String[] args) {
        LogbackHelper.disableConsoleLoggerIfNeeded("STDOUT");
        LogbackHelper.enableJavaUtilLoggingBridge();
        setUpDefaultLogLevels();
        // The folder must exist before Xlp.init receives it as a plugin location; mkdirs does
        // nothing when it already exists.
        XldServerPaths.XL_HOTFIX_PLUGINS_FOLDER.mkdirs();
        Xlp.init("xldp", Arrays.asList(XldServerPaths.XL_HOTFIX_PLUGINS_FOLDER, XldServerPaths.XL_PLUGINS_FOLDER), Arrays.asList(XldServerPaths.EXT_FOLDER));
        ServerLaunchOptions launchOptions = ServerLaunchOptions.parseCommandLine(args);
        // A null result ends main quietly, without starting setup or the server.
        if (launchOptions == null) {
            return;
        }
        ReleaseInfo releaseInfo = ReleaseInfo.getReleaseInfo();
        logger.info("XL Deploy version {} (built at {})", releaseInfo.getVersion(), releaseInfo.getDate());
        logger.info("(c) 2008-{} TorroTro", new SimpleDateFormat("yyyy").format(new Date()));

        initialiseJython();

        ServerConfigFile serverConfigFile = new ServerConfigFile(XldServerPaths.DEFAULT_CONFIGURATION_FILE);
        try {
            new DeployitBootstrapper(launchOptions, serverConfigFile).start();
            // Runs only after start returns normally, by which point start has made sure the
            // configuration load step has run.
            setUpTrustStorePassword();
        } catch (Exception e) {
            // Any failure from start or the trust store step is logged, echoed to stderr and ends
            // the JVM.
            logger.error("Could not start {}", "XL Deploy", e);
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * A password already passed as a JVM property is kept; the configured value is used only when
     * the property is unset and both the instance and its password are non-null.
     */
    static void setUpTrustStorePassword() {
        if (
            Objects.isNull(System.getProperty(JAVAX_NET_SSL_TRUST_STORE_PASSWORD)) &&
            Objects.nonNull(ServerConfiguration.getInstance()) &&
            Objects.nonNull(ServerConfiguration.getInstance().getTrustStorePassword())) {
            System.setProperty(JAVAX_NET_SSL_TRUST_STORE_PASSWORD, ServerConfiguration.getInstance().getTrustStorePassword());
        }
    }

    private static void setUpDefaultLogLevels() {
        // The cast relies on logback being the SLF4J binding in use; another binding would make it
        // throw ClassCastException.
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        lc.getLogger("org.eclipse.jetty.server.session").setLevel(Level.WARN);
    }


    public DeployitBootstrapper(ServerLaunchOptions launchOptions, ServerConfigFile serverConfigFile) {
        this.launchOptions = launchOptions;
        this.serverConfigFile = serverConfigFile;
    }

    private void start() {
        // first check if the old file exist, blow up if so
        checkDeprecatedSystemConf();

        // With the setup flag, only setup runs here; the server is not started in this branch.
        if (launchOptions.isDoSetup()) {
            startSetup(launchOptions, serverConfigFile);
        } else {
            // A missing config file forces setup first and then still starts the server;
            // reinitialize without setup only logs a warning.
            if (!serverConfigFile.exists()) {
                logger.warn("Configuration not found...");
                startSetup(launchOptions, serverConfigFile);
            } else if (launchOptions.isReinitialize()) {
                logger.warn("Not re-initializing as the -setup flag is missing.");
            }
            startServer(launchOptions, serverConfigFile);
        }

        // if server config is already read we won't override it
        // this may be a case when we start server for the first time
        // we will not reload here in that case
        if (!isConfigAndPasswordInitDone) {
            loadConfigAndInitPasswordEncryptionKey();
        }

        // JMX and metrics come last, after the server and configuration are up.
        initializeJMXAgent();
    }

    private void checkDeprecatedSystemConf() {
        // first check if the old file exist, blow up if so
        DEPRECATED_SYSTEM_CONFIG_FILES.forEach(configFile -> {
            if (configFile.exists()) {
                throw new RuntimeException("You are not allowed to have a " + configFile.getName()
                        + " file on the 'conf' folder. Please merge it into 'conf/xl-deploy.conf', " +
                        "remove the file and restart the server.");
            }
        });
    }

    private void initializeJMXAgent() {
        // The configuration is read again here, separately from serverConfigFile.
        Config config = ConfigLoader.loadWithDynamic("xl-deploy.conf");
        JMXSettings jmxSettings = new JMXSettings(config);
        new JMXAgent().start(jmxSettings);

        // start kamon
        if (jmxSettings.enabled()) {
            Config xlJmxConfig = config.getConfig(XL_JMX_KEY);
            Config defaultKamonConfig = config.withOnlyPath(KAMON_KEY);
            // Keys under xl.jmx.kamon win over the same keys under top-level kamon, and keys only
            // at top level still apply. For example, if both paths set a tick interval, the xl.jmx
            // one is used. Without xl.jmx.kamon, only the top-level block is used.
            Config kamonConfig = xlJmxConfig.hasPath(KAMON_KEY) ? xlJmxConfig.withOnlyPath(KAMON_KEY).withFallback(defaultKamonConfig) : defaultKamonConfig;
            Kamon.init(kamonConfig);
        }
    }

    private static void initialiseJython() {
        // warm up the Jython engine
        try {
            logger.info("Starting up Jython engine (might take a while)...");
            // Evaluating a trivial expression forces the engine to load now rather than on first
            // use; a failure is only logged and startup goes on.
            EngineInstance.jython().eval("True");
            logger.info("Jython engine loaded [" + EngineInstance.jython().getFactory().getEngineVersion() + "]");
        } catch (Exception e) {
            logger.warn("Exception while initialising jython engine", e);
        }
    }


    private static void startServer(ServerLaunchOptions launchOptions, ServerConfigFile serverConfigFile) {
        logger.info("Starting server...");
        try {
            Server.start("XL Deploy Server", launchOptions, serverConfigFile);
        } catch (Exception e) {
            logger.error("Fatal error starting server");
            logger.error(e.getMessage());
            // This exits directly instead of rethrowing, so main's catch block never sees a server
            // start failure.
            System.exit(1);
        }
    }

    private static void startSetup(ServerLaunchOptions launchOptions, ServerConfigFile serverConfigFile) {
        new Setup("XL Deploy Server", serverConfigFile, launchOptions).run();
    }

    /**
     * The key password comes from the command line when given, otherwise from the config. The key
     * must be installed before loadEncryptedPasswords so those values can be decrypted. Any
     * changes are saved before the config is published as the shared instance. A key store failure
     * becomes a RuntimeException that does not carry the original cause.
     */
    ServerConfiguration loadConfigAndInitPasswordEncryptionKey() {
        ServerConfiguration config = serverConfigFile.loadConfig(false, false);

        // initialize the encryption key
        final String repositoryKeyStorePassword;
        if (launchOptions.getRepositoryKeystorePassword() != null) {
            repositoryKeyStorePassword = launchOptions.getRepositoryKeystorePassword();
        } else {
            repositoryKeyStorePassword = config.getRepositoryKeyStorePassword();
        }
        try {
            SecretKey passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(repositoryKeyStorePassword);
            PasswordEncrypter.init(passwordEncryptionKey);
        } catch (DeployitKeyStoreException e) {
            throw new RuntimeException("Could not load the encryption key. The server will not start.");
        }
        config.loadEncryptedPasswords();

        // Writes back any configuration changes made during loading before the instance is made
        // shared.
        serverConfigFile.saveDirtyConfiguration(config);
        ServerConfiguration.setInstance(config);
        isConfigAndPasswordInitDone = true;
        return config;
    }

    private static final Logger logger = LoggerFactory.getLogger(DeployitBootstrapper.class);
}
