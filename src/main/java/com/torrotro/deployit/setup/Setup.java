/*
 * Runs the interactive console setup for the server, choosing between an upgrade from a previous
 * installation, a non-interactive reinitialisation, or a full question-and-answer wizard. The
 * wizard collects answers into a shared ServerConfiguration, plus fields for keystore,
 * encryption-key and database choices, and saves nothing until the user confirms the summary. On
 * confirmation it writes the database settings to a YAML repository file and sets up the password
 * encrypter with the chosen key. It then writes and reloads the server configuration and, when
 * asked for, generates a keystore by running the JDK keytool.
 */
package com.torrotro.deployit.setup;

import ai.digital.deploy.core.common.XldServerPaths;

import com.torrotro.deployit.ServerConfigFile;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.ServerLaunchOptions;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.booter.local.utils.Closeables;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.util.DeployitKeyStore;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.overthere.util.OverthereUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.SecretKey;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public class Setup {

    private static final Logger logger = LoggerFactory.getLogger(Setup.class);

    /**
     * These prompt strings are printed before a question and are also passed to
     * getStringResponseWithRetry as its prompt, so changing one changes both texts.
     */
    public static final String TRUSTSTORE_PATH = "What is the path to the truststore?";
    public static final String KEYSTORE_PATH = "What is the path to the keystore?";
    public static final String JDBC_URL = "What is the JDBC URL to use?";
    public static final String JDBC_USER_NAME = "What is the JDBC username?";
    public static final String JDBC_DRIVER_NAME = "What is the JDBC driver name? ";

    private final String serverName;
    private final ServerConfigFile serverConfigFile;
    private final ServerLaunchOptions launchOptions;
    /**
     * Stays null until the user agrees to configure the database; reviewAndConfirm and
     * updateRepositoryConfig use null or empty as the sign that there are no database changes.
     */
    private Map<String, String> newDbConfigs;

    /**
     * Replaced, not just mutated, after each save, because loadConfig returns a fresh object that
     * is assigned here.
     */
    protected ServerConfiguration configuration;

    private final boolean askServerUrl = false;
    /**
     * Set only by askToGenerateKeys and read after confirmation to decide whether keytool runs; it
     * starts false on each new Setup instance.
     */
    private boolean generateKeyStore;
    /**
     * Set by askToCreatePasswordEncryptionKey; when true, a new random keystore is written under
     * conf using passwordEncryptionKeyPassword instead of reading the existing key.
     */
    private boolean generatePasswordEncryptionKey;
    private String passwordEncryptionKeyPassword;
    /**
     * Target of updateRepositoryConfig; it is overwritten as a whole, not merged, whenever
     * database settings were entered.
     */
    private final File repositoryFile = new File(XldServerPaths.CENTRAL_CONFIG_FOLDER(), "deploy-repository.yaml");


    /**
     * Starts from a new, empty ServerConfiguration; the second constructor lets callers or
     * subclasses supply prefilled defaults instead.
     */
    public Setup(String serverName, ServerConfigFile serverConfigFile,
                 ServerLaunchOptions deployitOptions) {
        this(serverName, serverConfigFile, deployitOptions, new ServerConfiguration());
    }

    public Setup(String serverName, ServerConfigFile serverConfigFile,
                 ServerLaunchOptions deployitOptions, ServerConfiguration defaultConfiguration) {
        this.serverName = serverName;
        this.serverConfigFile = serverConfigFile;
        this.launchOptions = deployitOptions;
        this.configuration = defaultConfiguration;
    }

    /**
     * The type descriptor registry is booted before any branch runs, so all three modes can rely
     * on it. The branch is chosen in a fixed order: a non-blank previous installation wins over
     * -reinitialize, and the wizard runs only when neither applies.
     */
    public void run() {

        logger.info("About to start XL Deploy");
        LocalBooter.boot(XldServerPaths.TYPE_DEFAULTS());
        logger.info("The DescriptorRegistry has been booted");

        String previousInstallation = launchOptions.getPreviousInstallation();

        if (Strings.isNotBlank(previousInstallation)) {
            runUpgrade(previousInstallation);
        } else if (launchOptions.isReinitialize()) {
            reinitialize();
        } else {
            runComplete();
        }
    }

    /**
     * Copies configuration from the previous installation into this one and then returns without
     * running the wizard. It refuses to run unless setup mode was also requested.
     */
    private void runUpgrade(String previousInstallation) {
        if (!launchOptions.isDoSetup()) {
            throw new RuntimeException("Option `-previous-installation` is only supported in setup mode (with `-setup` option)");
        }

        System.out.println("\nWelcome to the " + serverName + " setup.");
        System.out.println("You can always exit by typing 'exitsetup'.");

        // The force-upgrades flag from the launch options is handed straight to the helper,
        // together with a FileCopier that does the actual copying.
        UpgradeHelper upgradeHelper = new UpgradeHelper(previousInstallation, launchOptions.isForceUpgrades(), new FileCopier());

        SetupConfiguration config = readSetupConfigurationProperties();
        List<String> filesToMention = Collections.<String>emptyList();
        List<String> dirs = List.of("centralConfiguration", "ext");
        // The mandatory and optional file lists come from the bundled setup.yaml, and the two
        // directories are copied in addition to them; the list of files to mention is always empty
        // here.
        upgradeHelper.copyData(config.getConfigFiles().getMandatory(), dirs, filesToMention, config.getConfigFiles().getOptional());
        // A cloud encryption key is generated and appended to the server configuration file after
        // the copy, so it is added on top of whatever was copied over.
        serverConfigFile.appendConfiguration(Collections.singletonMap("xl.spring.cloud.encrypt.key", configuration.generateCloudKey()));

        try {
            File centralConfigFile = XldServerPaths.DEFAULT_CENTRAL_CONFIG_VERSION_FILE();
            // previousInstallation is already known to be non-blank at this point, so only the
            // existence check decides. The version file is written just once and never overwritten
            // on later upgrades.
            if (!previousInstallation.isEmpty() && !centralConfigFile.exists()) {
                FileUtils.writeStringToFile(centralConfigFile, "central.configuration.version=10.0.0", StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads setup.yaml from the thread's context class loader and maps it onto SetupConfiguration.
     * The stream is closed in finally whether parsing succeeds or throws.
     */
    private SetupConfiguration readSetupConfigurationProperties() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream inputStream = loader.getResourceAsStream("setup.yaml");
        try {
            return new Yaml(new Constructor(SetupConfiguration.class, new LoaderOptions())).loadAs(inputStream, SetupConfiguration.class);
        } finally {
            Closeables.closeQuietly(inputStream);
        }
    }



    /**
     * Rewrites the configuration from defaults without asking questions, except for one yes/no
     * confirmation that is skipped when -force is given.
     */
    private void reinitialize() {
        if (!launchOptions.isForce()) {
            System.out.println(
                    "The -reinitialize will only work with a default repository setup; Not when you've configured " + serverName +
                            "  to integrate with a database.");
            System.out.println("Are you sure you want to continue (yes or no)?");
            // Called with false, and an answer of false ends reinitialisation at once, before any
            // key or file is touched.
            if (!SetupHelperMethods.getBooleanResponse(false)) {
                return;
            }
        }

        SecretKey passwordEncryptionKey;
        String repositoryKeystorePassword = launchOptions.getRepositoryKeystorePassword();
        // With a repository keystore password, a fresh random keystore is created under conf and
        // its key is used. Without one, the existing key is looked up, and null is passed straight
        // through to that lookup.
        if (null != repositoryKeystorePassword) {
            DeployitKeyStore.generateRandomKeyStore(new File("conf"), repositoryKeystorePassword);
            passwordEncryptionKey = DeployitKeyStore.getPasswordEncryptionKey();
        } else {
            passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(repositoryKeystorePassword);
        }
        PasswordEncrypter.init(passwordEncryptionKey);

        // Defaults are applied first and a defaults file, if given, overrides them; only after
        // that is a zero port replaced, so a port set in the file is kept.
        useDefaultValues(launchOptions.getDefaultsFile());
        // The fallback port depends on the SSL flag already loaded: 4517 with SSL and 4516
        // without, as defaultHttpPort shows.
        if (configuration.getHttpPort() == 0) {
            configuration.setHttpPort(defaultHttpPort());
        }
        configuration.setSpringCloudEnabled(true);
        // Write then reload, so the configuration field afterwards holds what loadConfig reads
        // back from the file, not the in-memory object that was written.
        serverConfigFile.writeConfiguration(configuration);

        configuration = serverConfigFile.loadConfig(true, true, true);

        // Reinitialisation also removes recovery.dat from the working directory; see
        // deleteTaskRecoveryFile.
        deleteTaskRecoveryFile();
    }

    /**
     * Full wizard: it collects answers into the configuration and fields, shows a summary, and
     * only on a yes writes files, sets the encryption key and optionally runs keytool. A no leaves
     * every file untouched.
     */
    private void runComplete() {
        System.out.println("\nWelcome to the " + serverName + " setup.");
        System.out.println("You can always exit by typing 'exitsetup'.");
        System.out.println("To re-run this setup and make changes to the " + serverName + " configuration you can run run.cmd -setup on Windows or run.sh -setup on Unix.");

        boolean editingExistingConfiguration = false;
        // The edit question is asked only when a configuration file exists. If the answer is yes,
        // the encrypter is set up with the existing key before readIntoConfiguration, so stored
        // values are read with that key.
        if (serverConfigFile.exists() && askDoYouWantToEditTheExistingConfiguration()) {
            SecretKey passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(launchOptions.getRepositoryKeystorePassword());
            PasswordEncrypter.init(passwordEncryptionKey);
            serverConfigFile.readIntoConfiguration(configuration);
            editingExistingConfiguration = true;
        }

        // Simple setup skips the SSL, bind address, port, context root and thread questions, but
        // still asks about the encryption key and the database.
        if (askToUseSimpleSetup()) {
            if (!editingExistingConfiguration) {
                // Simple setup, defaults are used, except for admin password
                configuration.setHttpPort(4516);
                askAdminPassword();
            }else{
                // For an existing configuration only zero-valued thread and port settings are
                // filled in; the stored admin password is kept because it is not asked again.
                upgradeConfigurationWithDefaultValues();
            }
            askToCreatePasswordEncryptionKey();
            askDatabaseConfiguration();
        } else {
            if (!editingExistingConfiguration) {
                askAdminPassword();
            }
            // SSL is asked before the port so that askHttpPortForJetty can offer 4517 instead of
            // 4516 when SSL was just turned on.
            if (askToEnableSsl()) {
                if (askToGenerateKeys()) {
                    // Set default path/pass/type/keypass
                    setDefaultKeyStoreSettings();
                } else {
                    // When the keystore is not generated, the user supplies its path, type and
                    // both passwords instead of the fixed defaults.
                    askKeyStoreSettings();
                }
                // Mutual SSL is offered only when SSL is on; a truststore is asked for only if the
                // user accepts it.
                if (askToEnableMutualSsl()) {
                    askTrustStoreSettings();
                }
            }
            askHttpBindAddressForJetty();
            askHttpPortForJetty();
            askWebContextRoot();
            askServerUrl();
            askMinumAmountOfThreads();
            askMaximumAmountOfThreads();
            askToCreatePasswordEncryptionKey();
            askDatabaseConfiguration();
        }
        // Everything up to here changes only memory; declining the summary prints an abort message
        // and writes nothing.
        if (reviewAndConfirm()) {

            // Database settings are written to the repository YAML file before the server
            // configuration file is saved.
            updateRepositoryConfig();

            SecretKey passwordEncryptionKey;
            // Uses the choice recorded by askToCreatePasswordEncryptionKey; without a new key, the
            // existing one is looked up with the repository keystore password from the launch
            // options.
            if (generatePasswordEncryptionKey) {
                DeployitKeyStore.generateRandomKeyStore(new File("conf"), passwordEncryptionKeyPassword);
                passwordEncryptionKey = DeployitKeyStore.getPasswordEncryptionKey();
            } else {
                passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(launchOptions.getRepositoryKeystorePassword());
            }
            // The encrypter is set up with the final key before writeConfiguration runs, so the
            // save happens with the key chosen in this run.
            PasswordEncrypter.init(passwordEncryptionKey);

            System.out.println("Saving to " + serverConfigFile);
            configuration.setSpringCloudEnabled(true);
            serverConfigFile.writeConfiguration(configuration);
            System.out.println("Configuration saved.");

            // The keystore is generated after the configuration is saved and from the path and
            // passwords held in memory; a keytool failure only prints a warning and does not undo
            // the save.
            if (generateKeyStore) {
                generateKeyStore();
            }

            // Reloads the configuration from the file just written so that later use sees the
            // persisted values.
            configuration = serverConfigFile.loadConfig(true, true, true);

            System.out.println("You can now start your " + serverName + " by executing the command run.cmd on Windows or run.sh on Unix.");
            System.out.println("Note: If your " + serverName + " is running please restart it.");
            System.out.println("Finished setup.");
        } else {
            System.out.println("Aborting setup.");
        }
    }

    /**
     * Writes newDbConfigs under xl.repository.database in block-style YAML. For example a URL and
     * username entered in the wizard produce a nested xl.repository, database, db-url and
     * db-username structure.
     */
    private void updateRepositoryConfig() {

        try {
            // The map is built even when newDbConfigs is null; the check below keeps it from being
            // written in that case.
            Map<String, Map<String, Map<String, String>>> configToDump = Collections.singletonMap(
                "xl.repository", Collections.singletonMap("database", newDbConfigs)
            );

            // Nothing is written when the user skipped database configuration (null); an empty map
            // is also skipped.
            if (newDbConfigs != null && !newDbConfigs.isEmpty()) {
                String content = createYamlParser().dump(configToDump);
                // Files.write replaces the whole file, so any other settings previously in it are
                // lost.
                Files.write(Paths.get(repositoryFile.getPath()), content.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // A write failure is only logged; the wizard carries on and still saves the server
            // configuration.
            logger.error("Error occurred", e);
        }
    }

    /**
     * Resets the configuration to its built-in defaults and then overlays key-value properties
     * from the optional defaults file. A null path means defaults only.
     */
    protected void useDefaultValues(String defaultsFile) {
        configuration.setDefaults();

        if (defaultsFile != null) {
            File file = new File(defaultsFile);

            // A path that does not exist is rejected before any read is attempted, with the path
            // included in the message.
            OverthereUtils.checkState(file.exists(), "The given file [%s] with defaults does not exist.", defaultsFile);

            Properties properties = new Properties();

            FileInputStream inStream = null;
            try {
                inStream = new FileInputStream(file);
                properties.load(inStream);
            } catch (IOException e) {
                // Any read failure becomes an unchecked exception naming the file, which ends the
                // reinitialisation.
                throw new RuntimeException("Cannot load [" + file + "] to read defaults from.");
            } finally {
                Closeables.closeQuietly(inStream);
            }

            // Loaded after setDefaults, so any property present in the file takes precedence over
            // the built-in default.
            configuration.load(properties);
        }
    }

    private void askAdminPassword() {
        SetupHelperMethods.printEmptyLine();
        System.out.println("Please enter the admin password you wish to use for " + serverName);

        String password = SetupHelperMethods.getConfirmedPassword();

        // An empty confirmed password is not stored as empty; the admin password falls back to the
        // literal admin.
        if (Strings.isEmpty(password)) {
            System.out.println("Using default admin password.");
            configuration.setAdminPassword("admin");
        } else {
            configuration.setAdminPassword(password);
        }
    }

    /**
     * Normalises the answer to start with a slash: entering deploy stores /deploy, while /deploy
     * is kept as it is.
     */
    private void askWebContextRoot() {
        SetupHelperMethods.printEmptyLine();
        System.out.println("Enter the web context root where " + serverName + " will run");
        String contextRoot = SetupHelperMethods.getStringResponse("/");
        if (!contextRoot.startsWith("/")) {
            contextRoot = "/" + contextRoot;
        }
        configuration.setWebContextRoot(contextRoot);
    }

    private void askServerUrl() {
    }

    /**
     * Used only when the simple setup edits an existing configuration, to fill unset values. For
     * example a stored minThreads of 0 becomes 30 while a stored 50 is left alone.
     */
    private void upgradeConfigurationWithDefaultValues() {

        if (configuration.getMinThreads() == 0) {
            configuration.setMinThreads(30);
        }
        if (configuration.getMaxThreads() == 0) {
            configuration.setMaxThreads(150);
        }
        if (configuration.getHttpPort() == 0) {
            configuration.setHttpPort(4516);
        }
    }

    private void askMinumAmountOfThreads() {
        SetupHelperMethods.printEmptyLine();
        System.out.println("Enter the minimum number of threads the HTTP server should use (recommended: 3 per client, so 30 for 10 concurrent users)");
        // Zero means unset here, so 30 is offered for a new or incomplete configuration and the
        // stored value otherwise.
        int suppliedMinThreads = (configuration.getMinThreads() == 0) ? 30 : configuration.getMinThreads();
        configuration.setMinThreads(SetupHelperMethods.getValidIntegerResponse(suppliedMinThreads));
    }

    private void askMaximumAmountOfThreads() {
        SetupHelperMethods.printEmptyLine();
        System.out.println("Enter the maximum number of threads the HTTP server should use (recommended :3 per client, so 150 for 50 concurrent users)");
        // Same rule as the minimum: 0 is replaced by 150 as the value offered. Nothing here checks
        // that the maximum is at least the minimum.
        int suppliedMaxThreads = (configuration.getMaxThreads() == 0) ? 150 : configuration.getMaxThreads();
        configuration.setMaxThreads(SetupHelperMethods.getValidIntegerResponse(suppliedMaxThreads));
    }

    /**
     * Static because it reads no instance state; it is called with true as its argument.
     */
    private static boolean askToUseSimpleSetup() {
        SetupHelperMethods.printEmptyLine();
        System.out.println("Do you want to use the simple setup?");
        System.out.println("Default values are used for all properties. To make changes to the default properties, please answer no.");
        System.out.println("Options are yes or no.");
        return SetupHelperMethods.getBooleanResponse(true);
    }

    private boolean askToEnableSsl() {
        SetupHelperMethods.printEmptyLine();
        System.out.println("Would you like to enable SSL?");
        System.out.println("Options are yes or no.");
        // A new configuration is offered true, an existing one its stored flag; the answer is
        // stored before it is returned, so later steps read it from the configuration.
        boolean suppliedSsl = configuration.isNewConfiguration() ? true : configuration.isSsl();
        configuration.setSsl(SetupHelperMethods.getBooleanResponse(suppliedSsl));
        return configuration.isSsl();
    }

    private boolean askToGenerateKeys() {
        SetupHelperMethods.printEmptyLine();
        System.out.println("Would you like to generate a keystore with a self-signed certificate for you?");
        System.out.println("N.B.: Self-signed certificates do not work correctly with some versions of the Flash Player and some browsers!");
        System.out.println("Options are yes or no.");
        // For an existing configuration the value offered is the generateKeyStore field, which is
        // still false at this point in a run, not anything read from the file.
        boolean suppliedGenerateKeys = configuration.isNewConfiguration() ? true : generateKeyStore;
        generateKeyStore = SetupHelperMethods.getBooleanResponse(suppliedGenerateKeys);
        return generateKeyStore;
    }

    /**
     * Chosen when a keystore will be generated; generateKeyStore later passes this path and these
     * passwords to keytool.
     */
    private void setDefaultKeyStoreSettings() {
        // The defaults used when generating the keystore
        configuration.setKeyStorePath("conf/keystore.p12");
        configuration.setKeyStorePassword("keystoresecret");
        configuration.setKeyStoreKeyPassword("keystoresecret");
        configuration.setKeyStoreType("pkcs12");
    }

    private void askKeyStoreSettings() {
        SetupHelperMethods.printEmptyLine();
        System.out.println(KEYSTORE_PATH);
        // A new configuration, or a stored path that is blank, switches to the retry prompt, so a
        // path must be entered. A stored path is offered as it is.
        String suppliedKeyStorePath = (configuration.isNewConfiguration()) ? "" : configuration.getKeyStorePath();
        configuration.setKeyStorePath(!StringUtils.hasText(suppliedKeyStorePath) ? SetupHelperMethods.getStringResponseWithRetry(KEYSTORE_PATH) : SetupHelperMethods.getStringResponse(suppliedKeyStorePath));

        SetupHelperMethods.printEmptyLine();
        System.out.println("What is the type of the keystore?");
        System.out.println("Options are jks, pkcs12, or other keystore types supported on the JVM.");
        // New configurations are offered jks, even though a generated keystore uses pkcs12.
        String suppliedKeyStoreType = (configuration.isNewConfiguration()) ? "jks" : configuration.getKeyStoreType();
        configuration.setKeyStoreType(SetupHelperMethods.getStringResponse(suppliedKeyStoreType));

        SetupHelperMethods.printEmptyLine();
        System.out.println("What is the password to the keystore?");
        // Both passwords are asked fresh every time; stored values are never offered back.
        configuration.setKeyStorePassword(SetupHelperMethods.getPasswordResponse("Password: "));

        SetupHelperMethods.printEmptyLine();
        System.out.println("What is the password to the key in the keystore?");
        configuration.setKeyStoreKeyPassword(SetupHelperMethods.getPasswordResponse("Password: "));
    }

    private boolean askToEnableMutualSsl() {
        SetupHelperMethods.printEmptyLine();
        System.out.println("Would you like to enable mutual SSL?");
        System.out.println("Options are yes or no.");
        // Follows the same new-versus-stored rule as askToEnableSsl and stores the answer before
        // returning it.
        boolean suppliedMutualSsl = configuration.isNewConfiguration() ? true : configuration.isMutualSsl();
        configuration.setMutualSsl(SetupHelperMethods.getBooleanResponse(suppliedMutualSsl));
        return configuration.isMutualSsl();
    }

    private void askTrustStoreSettings() {
        SetupHelperMethods.printEmptyLine();
        System.out.println(TRUSTSTORE_PATH);
        // Mirrors the keystore path logic: a blank or new value forces a retried answer, otherwise
        // the stored path is offered.
        String suppliedTrustStorePath = (configuration.isNewConfiguration()) ? "" : configuration.getTrustStorePath();
        configuration.setTrustStorePath(!StringUtils.hasText(suppliedTrustStorePath) ? SetupHelperMethods.getStringResponseWithRetry(TRUSTSTORE_PATH) : SetupHelperMethods.getStringResponse(suppliedTrustStorePath));

        SetupHelperMethods.printEmptyLine();
        System.out.println("What is the password to the truststore?");
        configuration.setTrustStorePassword(SetupHelperMethods.getPasswordResponse("Password: "));
    }

    private void askHttpBindAddressForJetty() {
        SetupHelperMethods.printEmptyLine();
        System.out.println("What http bind address would you like the server to listen on?");
        String defaultAddress = Strings.isEmpty(configuration.getHttpBindAddress()) ? "0.0.0.0" : configuration.getHttpBindAddress();
        configuration.setHttpBindAddress(SetupHelperMethods.getStringResponse(defaultAddress));
    }

    private void askHttpPortForJetty() {
        SetupHelperMethods.printEmptyLine();
        System.out.println("What http port number would you like the server to listen on?");
        // A zero port is treated as unset and replaced by the SSL-dependent default, for example
        // 4517 after SSL was enabled earlier in this run.
        int suppliedPort = (configuration.getHttpPort() == 0) ? defaultHttpPort() : configuration.getHttpPort();
        configuration.setHttpPort(SetupHelperMethods.getValidIntegerResponse(suppliedPort));
    }

    /**
     * The only source of the fallback port, shared by reinitialize and the port question.
     */
    private int defaultHttpPort() {
        return configuration.isSsl() ? 4517 : 4516;
    }

    private boolean askDoYouWantToEditTheExistingConfiguration() {
        SetupHelperMethods.printEmptyLine();
        System.out.println("An existing " + serverName + " configuration was found. Do you want to edit it?");
        System.out.println("Options are yes or no. (selecting no will create an empty configuration)");

        // Called with true; a no means the existing file is not read and the wizard starts from
        // the configuration passed to the constructor.
        boolean useOldConfig = SetupHelperMethods.getBooleanResponse(true);
        if (useOldConfig) {
            System.out.println("Editing the exisiting configuration.");
        } else {
            System.out.println("Starting configuration from scratch.");
        }
        return useOldConfig;
    }

    private void askToCreatePasswordEncryptionKey() {
        SetupHelperMethods.printEmptyLine();
        System.out.println("The password encryption key protects the passwords stored in the repository. ");
        System.out.println("Do you want to generate a new password encryption key?");
        System.out.println("Options are yes or no.");

        // Recorded in a field because the key is only created after the final confirmation, in
        // runComplete.
        generatePasswordEncryptionKey = SetupHelperMethods.getBooleanResponse(true);
        if (generatePasswordEncryptionKey) {
            System.out.println("The password encryption key is optionally secured by a password.");
            System.out.println("Please enter the password you wish to use. (Use an empty password to avoid a password prompt when starting " + serverName + ".)");

            // Asked only when a new key will be generated; if the user declines, the field keeps
            // any earlier value and is not used.
            passwordEncryptionKeyPassword = SetupHelperMethods.getConfirmedPassword();
        }
    }

    private void askDatabaseConfiguration() {
        SetupHelperMethods.printEmptyLine();
        System.out.print("Do you want to configure the database connection in this wizard? ");
        // Called with false; only a yes creates the map, so newDbConfigs stays null otherwise.
        if (SetupHelperMethods.getBooleanResponse(false)) {
            newDbConfigs = new HashMap<>();

            System.out.print(JDBC_URL);
            String jdbcUrl = SetupHelperMethods.getStringResponseWithRetry(JDBC_URL);
            newDbConfigs.put("db-url", jdbcUrl);

            // A driver detected from the URL is offered as the answer; when none is found the user
            // must type a class name.
            String driverFound = findJdbcDriver(jdbcUrl);
            System.out.print(JDBC_DRIVER_NAME);
            // StringUtils.hasText treats the null returned by findJdbcDriver as no text, which
            // selects the retry prompt.
            newDbConfigs.put("db-driver-classname", !StringUtils.hasText(driverFound) ? SetupHelperMethods.getStringResponseWithRetry(JDBC_DRIVER_NAME) : SetupHelperMethods.getStringResponse(driverFound));

            System.out.print(JDBC_USER_NAME);

            newDbConfigs.put("db-username", SetupHelperMethods.getStringResponseWithRetry(JDBC_USER_NAME));

            System.out.print("What is the JDBC password? ");
            // The password is stored in the map and written to the repository file, but
            // reviewAndConfirm never prints it.
            newDbConfigs.put("db-password", SetupHelperMethods.getPasswordResponse(": "));
        }
    }

    /**
     * Block flow style makes nested maps dump as indented lines instead of inline braces.
     */
    private Yaml createYamlParser() {
        DumperOptions options = new DumperOptions();
        options.setPrettyFlow(true);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);

        return new Yaml(options);
    }

    /**
     * DriverManager.getDriver returns a registered driver that accepts the URL, and its class name
     * is used as the suggestion. When no driver accepts it an SQLException is thrown, which is
     * turned into a printed notice and null.
     */
    private String findJdbcDriver(String jdbcUrl) {
        try {
            return DriverManager.getDriver(jdbcUrl).getClass().getName();
        } catch (SQLException e) {
            System.out.println("No registered JDBC driver could be found for '" + jdbcUrl + "'.");
            System.out.println("You can continue setup, but server startup will fail unless you provide the JDBC driver jar.");
            return null;
        }
    }

    /**
     * Prints the values that will be saved and returns the user's yes or no, called with true;
     * runComplete saves only on true.
     */
    private boolean reviewAndConfirm() {
        SetupHelperMethods.printEmptyLine();
        System.out.println("Do you agree with the following settings for " + serverName + " and would you like to save them?");
        System.out.println("Changes will be saved in " + serverConfigFile.getName());
        System.out.println("\tSSL will be " + (configuration.isSsl() ? "enabled" : "disabled"));
        // Keystore details are printed only with SSL on: either the generation notice or the
        // chosen path, never both.
        if (configuration.isSsl()) {
            if (generateKeyStore) {
                System.out.println("\tKeystore will be generated");
            } else {
                System.out.println("\tKeystore path is " + configuration.getKeyStorePath());
            }
        }
        System.out.println("\tHTTP bind address is " + configuration.getHttpBindAddress());
        System.out.println("\tHTTP port is " + configuration.getHttpPort());
        System.out.println("\tContext root is " + configuration.getWebContextRoot());
        System.out.println("\tHTTP server will use a minimum of " + configuration.getMinThreads() + " and a maximum of " + configuration.getMaxThreads() + " threads");

        if (launchOptions.isReinitialize()) {
            System.out.println("\tTask recovery file will be deleted");
        }
        if (generatePasswordEncryptionKey) {
            System.out.println("\tPassword encryption key will be generated.");
        }

        if (configuration.isSpringCloudEnabled() && configuration.getSpringCloudUri() != null) {
            System.out.println("\tConfig Server - URI: " + configuration.getSpringCloudUri());
            System.out.println("\tConfig Server - Retry initial interval: " + configuration.getSpringCloudRetryInitialInterval());
            System.out.println("\tConfig Server - Retry max attempts: " + configuration.getSpringCloudRetryMaxAttempts());
            System.out.println("\tConfig Server - Retry max interval: " + configuration.getSpringCloudRetryMaxInterval());
            System.out.println("\tConfig Server - Retry multiplier: " + configuration.getSpringCloudRetryMultiplier());
        }

        // A null map skips this block; each database value is printed only if present, and the
        // password is left out.
        if (newDbConfigs != null) {
            System.out.println("\nAnd database changes to " + repositoryFile.getAbsolutePath());
            String dbUrl = newDbConfigs.get("db-url");
            if (dbUrl != null) {
                System.out.println("\tDatabase connection - URL: " + dbUrl);
            }
            String dbDriverClassname = newDbConfigs.get("db-driver-classname");
            if (dbDriverClassname != null) {
                System.out.println("\tDatabase connection - Driver: " + dbDriverClassname);
            }
            String dbUsername = newDbConfigs.get("db-username");
            if (dbUsername != null) {
                System.out.println("\tDatabase connection - Username: " + dbUsername);
            }
        }

        return SetupHelperMethods.getBooleanResponse(true);
    }

    /**
     * Runs the JDK keytool to create a self-signed RSA key under the alias jetty, stored as pkcs12
     * at the configured path and valid for 366 days. Every failure is reduced to a warning on
     * stderr.
     */
    private void generateKeyStore() {
        String keyAlgorithm = "RSA";
        String keyStoreKeyAlias = "jetty";
        // The distinguished name embeds the server name: a server named XL Deploy gives
        // CN=localhost,O=XL Deploy,C=NL.
        String dname = "CN=localhost,O=" + serverName + ",C=NL";

        try {
            File keyStoreFile = new File(configuration.getKeyStorePath());
            // An existing file is deleted first; if deletion fails only a message is printed and
            // keytool is still run against the same path.
            if (keyStoreFile.exists()) {
                if (!keyStoreFile.delete()) {
                    System.out.println("Existing keystore " + configuration.getKeyStorePath() + " has not been deleted.");
                } else {
                    System.out.println("Existing keystore " + configuration.getKeyStorePath() + " deleted.");
                }
            }

            System.out.println("Generating keystore...");
            // Passing an argument array instead of one command string keeps values with spaces,
            // such as the distinguished name, as single arguments.
            String[] keytoolArgs = {
                    "keytool", "-genkey",
                    "-keyalg",
                    keyAlgorithm,
                    "-keystore",
                    configuration.getKeyStorePath(),
                    "-storepass",
                    configuration.getKeyStorePassword(),
                    "-alias",
                    keyStoreKeyAlias,
                    "-keypass",
                    configuration.getKeyStoreKeyPassword(),
                    "-validity",
                    "366",
                    "-dname",
                    dname,
                    "-deststoretype",
                    "pkcs12"};

            // keytool must be found on the process's PATH; if it cannot be started, exec throws an
            // IOException that ends in the warning below.
            Process p = Runtime.getRuntime().exec(keytoolArgs);
            // Both output streams are copied on their own threads so keytool cannot stall on a
            // full pipe buffer while waitFor blocks this thread.
            Thread outputThread = new Thread(new InputStreamToOutputStream(p.getInputStream(), System.out));
            outputThread.start();
            Thread errorThread = new Thread(new InputStreamToOutputStream(p.getErrorStream(), System.err));
            errorThread.start();

            int exitValue;
            try {
                // An interrupt while waiting is rethrown as an IOException, so it ends in the same
                // warning as a keytool failure.
                exitValue = p.waitFor();
            } catch (InterruptedException exc) {
                throw new IOException(exc.toString());
            }

            // Any non-zero exit code counts as failure and is reported with its status.
            if (exitValue != 0)
                throw new IOException("keytool exited with status code " + exitValue);

            System.out.println("Keystore generated.");
        } catch (IOException exc) {
            System.err.println("WARNING: Could not generate keystore " + configuration.getKeyStorePath() + ": " + exc);
        }
    }

    /**
     * Runnable that pumps one process stream into a console stream until the input ends, so the
     * copy can run on its own thread.
     */
    private static class InputStreamToOutputStream implements Runnable {

        private final InputStream in;
        private final OutputStream out;

        public InputStreamToOutputStream(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        @Override
        public void run() {
            OverthereUtils.write(in, out);
        }
    }

    /**
     * Static and shared with subclasses; the file name is relative, so it is resolved against the
     * current working directory, and a missing file is silently ignored.
     */
    protected static void deleteTaskRecoveryFile() {
        File taskRecoveryFile = new File("recovery.dat");
        if (taskRecoveryFile.exists()) {
            if (taskRecoveryFile.delete()) {
                System.out.println("Task recovery file deleted");
            } else {
                System.err.println("Couldn't delete the task recovery file");
            }
        }
    }
}
