/*
 * Runs a console dialogue that fills a SetupContext with server settings, shows them for
 * confirmation, saves them, and then may generate a keystore and rebuild the JCR repository.
 * setup() picks one of two paths: reinitialize asks nothing, applying defaults, saving, wiping and
 * recreating the repository and deleting recovery.dat; run optionally loads the existing
 * configuration and then either applies defaults or walks through SSL, keystore, port, thread,
 * repository and import-path questions. Every answer goes through read(), which uses one shared
 * stdin reader and ends the JVM on the exit keyword or end of input. Nothing is saved or deleted
 * until reviewAndConfirm returns true.
 */
package com.torrotro.deployit.setup;

import com.torrotro.deployit.DeployitOptions;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.jcr.JackrabbitRepositoryFactoryBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;

/**
 * Setup tool to interactively configure Deployit.
 */
public class Setup {

    /**
     * Suggested port when SSL is off; askHttpPortForJetty offers DEFAULT_HTTPS_PORT instead when
     * SSL is on.
     */
    private static final int DEFAULT_HTTP_PORT = 4516;
    private static final int DEFAULT_HTTPS_PORT = 4517;
    private static final int DEFAULT_MAX_THREADS = 24;
    private static final int DEFAULT_MIN_THREADS = 3;
    /**
     * Absolute repository paths get this prefix, and resolveRepositoryHome uses it to choose a
     * UrlResource over a FileSystemResource.
     */
    private static final String FILE_URL_PREFIX = "file://";
    private static final String DEFAULT_JCR_REPOSITORY_PATH = "repository";
    private static final String DEFAULT_IMPORTABLE_PACKAGES_PATH = "importablePackages";
    /**
     * Typing this at any prompt ends the process at once, before anything is saved.
     */
    private static final String EXITSETUP_KEYWORD = "exitsetup";
    /**
     * One reader shared by every prompt, so input buffered ahead by one read is still seen by the
     * next.
     */
    private static final BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));


    /**
     * Main entry point of the setup tool (for command line use).
     *
     * @param deployitOptions the command line options.
     */
    public static void setup(DeployitOptions deployitOptions) {
        Setup setup = new Setup();

        // Reinitialize mode asks no questions and gives no chance to confirm before the repository
        // is deleted.
        if (deployitOptions.isReinitialize()) {
            setup.reinitialize();
        } else {
            setup.run();
        }
    }

    // Don't ask questions, just clean up the Jcr repository and remove the recovery file
    private void reinitialize() {
        SetupContext context = new SetupContext();
        // useDefaultValues overwrites the repository path with the default, so the directory wiped
        // below is always the default one, whatever was configured before.
        useDefaultValues(context);
        context.save();

        initializeJcrRepository(context);
        deleteTaskRecoveryFile();
    }

    private void run() {
        System.out.println("\nWelcome to the Deployit setup.");
        System.out.println("You can always exit by typing '" + EXITSETUP_KEYWORD + "'.");
        System.out.println("To re-run this setup and make changes to the Deployit server configuration you can run deployit.cmd -setup on Windows or deployit.sh -setup on Unix.");


        // Load existing configuration if available.
        SetupContext context = new SetupContext();
        boolean editingExistingConfiguration = false;
        // Only a load here marks the configuration as being edited; answering no keeps the freshly
        // constructed context, which the later questions treat as new.
        if (context.exists() && askDoYouWantToEditTheExistingConfiguration(context)) {
            context.load();
            editingExistingConfiguration = true;
        }

        if (askDoYouWantToUseTheSimpleSetup()) {
            // just use the defaults
            if (!editingExistingConfiguration) {
                useDefaultValues(context);
            } else {
                // An edited configuration keeps its saved values and only gains those that older
                // files lack.
                upgradeConfigurationWithDefaultValues(context);
            }
            // Even the simple setup asks about the repository, since wiping it must be an explicit
            // choice.
            askToInitializeJcr(context);
        } else {
            // Step 1: think about SSL
            if (askToEnableSsl(context)) {
                // Step 1b: think about key stores
                if (askToGenerateKeys(context)) {
                    // A generated keystore uses fixed path and passwords, which are later passed
                    // to keytool.
                    setDefaultKeyStoreSettings(context);
                } else {
                    askKeyStoreSettings(context);
                }
            }

            // Step 2: think about Jetty
            askHttpPortForJetty(context);

            // Step 2b: think about the number of threads
            askMinumAmountOfThreads(context);
            askMaximumAmountOfThreads(context);

            // Step 4: think about the JCR repository
            askJcrRepositoryPath(context);
            askToInitializeJcr(context);

            // Step 5: think about the import location
            askImprotablePackagesPath(context);
        }

        // give a summary and ask for confirmation.
        if (reviewAndConfirm(context)) {
            // ok, let's make it so!
            System.out.println("Saving to " + context.getLocation());
            // Saving first means a later keystore or repository failure still leaves the
            // configuration written.
            context.save();
            System.out.println("Configuration saved.");

            // In the simple setup neither flag is asked, so both keep the values the context
            // already had.
            if (context.isSsl() && context.isGenerateKeyStore()) {
                generateKeyStore(context);
            }
            if (context.isInitializeJcrRepository()) {
                initializeJcrRepository(context);
            }

            System.out.println("You can now start your Deployit server by executing the command deployit.cmd on Windows or deployit.sh on Unix.");
            System.out.println("Note: If your Deployit server is running please restart it.");


            System.out.println("Finished setup.");
        } else {
            System.out.println("Aborting setup.");
        }
    }

    /**
     * Treats 0 and null as settings missing from an older file; the port and repository path are
     * left untouched.
     */
    private void upgradeConfigurationWithDefaultValues(SetupContext context) {
        if (context.getMinThreads() == 0) {
            context.setMinThreads(DEFAULT_MIN_THREADS);
        }
        if (context.getMaxThreads() == 0) {
            context.setMaxThreads(DEFAULT_MAX_THREADS);
        }
        if (context.getImportablePackagesPath() == null) {
            context.setImportablePackagesPath(DEFAULT_IMPORTABLE_PACKAGES_PATH);
        }


    }

    /**
     * The suggested value is the saved count if non-zero, else 3; for example a saved 5 gives the
     * prompt "[5]: " and Enter returns 5.
     */
    private void askMinumAmountOfThreads(SetupContext context) {
        printEmptyLine();
        System.out.println("Enter the minimum number of threads the HTTP server should use (recommended: 3 per client, so " + DEFAULT_MIN_THREADS + " for single user usage)");
        int minThreads = DEFAULT_MIN_THREADS;
        int suppliedMinThreads = context.getMinThreads() == 0 ? minThreads : context.getMinThreads();
        context.setMinThreads(getValidIntegerResponse(suppliedMinThreads));
    }

    /**
     * Same scheme as the minimum: a saved non-zero count is suggested, otherwise 24.
     */
    private void askMaximumAmountOfThreads(SetupContext context) {
        printEmptyLine();
        System.out.println("Enter the maximum number of threads the HTTP server should use (recommended :3 per client, so " + DEFAULT_MAX_THREADS + " for 8 concurrent users)");
        int maxThreads = DEFAULT_MAX_THREADS;
        int suppliedMaxThreads = context.getMaxThreads() == 0 ? maxThreads : context.getMaxThreads();
        context.setMaxThreads(getValidIntegerResponse(suppliedMaxThreads));
    }

    /**
     * Sets five fields; the SSL and keystore settings are left as they are.
     */
    private void useDefaultValues(SetupContext context) {
        context.setJcrRepositoryPath(DEFAULT_JCR_REPOSITORY_PATH);
        context.setHttpPort(DEFAULT_HTTP_PORT);
        context.setImportablePackagesPath(DEFAULT_IMPORTABLE_PACKAGES_PATH);
        context.setMinThreads(DEFAULT_MIN_THREADS);
        context.setMaxThreads(DEFAULT_MAX_THREADS);
    }

    /**
     * Defaults to yes, so pressing Enter chooses the simple setup.
     */
    private boolean askDoYouWantToUseTheSimpleSetup() {
        printEmptyLine();
        System.out.println("Do you want to use the simple setup?");
        System.out.println("Default values are used for all properties. To make changes to the default properties, please answer no.");
        System.out.println("Options are yes or no.");

        return getBooleanResponse(true);
    }

    private boolean askToEnableSsl(SetupContext context) {
        printEmptyLine();
        System.out.println("Would you like to enable SSL?");
        System.out.println("Options are yes or no.");

        // A new configuration suggests yes, an existing one its saved value; the answer is stored
        // so the port default and the summary see it.
        boolean suppliedSsl = context.isNewConfiguration() ? true : context.isSsl();
        context.setSsl(getBooleanResponse(suppliedSsl));
        return context.isSsl();
    }

    private boolean askToGenerateKeys(SetupContext context) {
        printEmptyLine();
        System.out.println("Would you like Deployit to generate a keystore with a self-signed certificate for you?");
        System.out.println("N.B.: Self-signed certificates do not work correctly with some versions of the Flash Player and some browsers!");
        System.out.println("Options are yes or no.");

        // Same default scheme as the SSL question: yes for a new configuration, otherwise the
        // saved choice.
        boolean suppliedGenerateKeys = context.isNewConfiguration() ? true : context.isGenerateKeyStore();
        context.setGenerateKeyStore(getBooleanResponse(suppliedGenerateKeys));

        return context.isGenerateKeyStore();
    }

    private void setDefaultKeyStoreSettings(SetupContext context) {
        context.setKeyStorePath("keystore.jks");
        context.setKeyStorePassword("storesecret");
        context.setKeyStoreKeyPassword("keysecret");
    }

    private void askKeyStoreSettings(SetupContext context) {
        printEmptyLine();
        System.out.println("What is the path to the keystore?");
        // For a new configuration the suggested default is empty, and getStringResponse accepts an
        // empty answer as it is.
        String suppliedKeyStorePath = context.isNewConfiguration() ? "" : context.getKeyStorePath();
        context.setKeyStorePath(getStringResponse(suppliedKeyStorePath));

        printEmptyLine();
        System.out.println("What is the password to the keystore?");
        String suppliedKeyStorePassword = context.isNewConfiguration() ? "" : context.getKeyStorePassword();
        context.setKeyStorePassword(getStringResponse(suppliedKeyStorePassword));

        printEmptyLine();
        System.out.println("What is the password to the key in the keystore?");
        String suppliedKeyStoreKeyPassword = context.isNewConfiguration() ? "" : context.getKeyStoreKeyPassword();
        context.setKeyStoreKeyPassword(getStringResponse(suppliedKeyStoreKeyPassword));

    }

    private void askHttpPortForJetty(SetupContext context) {
        printEmptyLine();
        System.out.println("What http port number would you like the server to listen on?");
        // Depends on the SSL answer, so askToEnableSsl must run first: SSL on suggests 4517, off
        // suggests 4516, and a saved non-zero port wins either way.
        int defaultPort = context.isSsl() ? DEFAULT_HTTPS_PORT : DEFAULT_HTTP_PORT;
        int suppliedPort = context.getHttpPort() == 0 ? defaultPort : context.getHttpPort();
        context.setHttpPort(getValidIntegerResponse(suppliedPort));
    }

    private void askImprotablePackagesPath(SetupContext context) {
        printEmptyLine();
        System.out.println("Where would you like Deployit to import packages from?");
        // The saved path is suggested if present, otherwise the default; the answer cannot be
        // empty.
        String suppliedApplicationImportPath = context.getImportablePackagesPath() == null ? DEFAULT_IMPORTABLE_PACKAGES_PATH : context.getImportablePackagesPath();
        context.setImportablePackagesPath(getValidNotEmptyStringResponse(suppliedApplicationImportPath));
    }


    private boolean askDoYouWantToEditTheExistingConfiguration(SetupContext context) {
        printEmptyLine();
        System.out.println("An existing configuration was found. Do you want to edit it?");
        System.out.println("Options are yes or no. (selecting no will create an empty configuration)");


        // Defaults to yes, so pressing Enter keeps the existing configuration.
        boolean useOldConfig = getBooleanResponse(true);
        if (useOldConfig) {
            System.out.println("Editing the exisiting configuration.");
        } else {
            System.out.println("Starting configuration from scratch.");
        }
        return useOldConfig;
    }

    private void askJcrRepositoryPath(SetupContext context) {
        printEmptyLine();
        System.out.println("Where would you like Deployit to store the JCR repository?");

        String path = context.getJcrRepositoryPath() == null ? DEFAULT_JCR_REPOSITORY_PATH : context.getJcrRepositoryPath();
        String userEnteredRepoPath = getValidNotEmptyStringResponse(path);
        context.setJcrRepositoryPath(convertAbsolutePathToFileUrlIfNeeded(userEnteredRepoPath));
    }

    private String convertAbsolutePathToFileUrlIfNeeded(String path) {
        // Only a leading slash counts as absolute, so a path such as "C:\repo" stays a plain file
        // path.
        if (path.startsWith("/")) {
            return FILE_URL_PREFIX + path;
        } else {
            return path;
        }
    }

    private boolean askToInitializeJcr(SetupContext context) {
        printEmptyLine();
        System.out.println("Do you want Deployit to initialize the JCR repository?");
        System.out.println("Options are yes or no.");
        // New configurations default to yes and existing ones to no, so pressing Enter on an
        // existing setup keeps the repository data.
        if (context.isNewConfiguration()) {
            context.setInitializeJcrRepository(getBooleanResponse(true));
        } else {
            context.setInitializeJcrRepository(getBooleanResponse(false));
        }

        if (context.isInitializeJcrRepository()) {
            System.out.println("Deployit will initialize the JCR repository.");
        } else {
            System.out.println("Deployit will NOT initialize the JCR repository.");
        }
        return context.isInitializeJcrRepository();
    }


    /**
     * Prints every chosen setting and returns the final yes/no answer, defaulting to yes.
     */
    private boolean reviewAndConfirm(SetupContext context) {
        printEmptyLine();
        System.out.println("Do you agree with the following settings for Deployit and would you like to save them?");
        System.out.println("Changes will be saved in deployit.conf");
        System.out.println("\tSecurity is always enabled");
        System.out.println("\tSSL will be " + (context.isSsl() ? "enabled" : "disabled"));
        if (context.isSsl()) {
            if (context.isGenerateKeyStore()) {
                System.out.println("\tKeystore will be generated");
            } else {
                System.out.println("\tKeystore path is " + context.getKeyStorePath());
                System.out.println("\tKeystore password is " + context.getKeyStorePassword());
                System.out.println("\tKeystore key password is " + context.getKeyStoreKeyPassword());
            }
        }
        System.out.println("\tHTTP port is " + context.getHttpPort());
        System.out.println("\tHTTP server will use a minimum of " + context.getMinThreads() + " and a maximum of " + context.getMaxThreads() + " threads");

        try {
            // The repository path is shown resolved to an absolute file; failure to resolve it is
            // rethrown unchecked, ending setup before anything is saved.
            System.out.println("\tJCR repository home is at " + resolveRepositoryHome(context).getFile().getAbsolutePath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (context.isInitializeJcrRepository()) {
            System.out.println("\tJCR repository will be initialized.");
            System.out.println("\tTask recovery file will deleted");
        }
        System.out.println("\tApplication import location is " + context.getImportablePackagesPath());

        return getBooleanResponse(true);
    }

    /**
     * Runs the external keytool command, resolved from the PATH, to create an RSA key pair valid
     * for 366 days under alias "jetty".
     */
    private void generateKeyStore(SetupContext context) {
        final String keyAlgorithm = "RSA";
        final String keyStoreKeyAlias = "jetty";
        final String dname = "CN=localhost,O=Deployit,C=NL";

        try {
            File keyStoreFile = new File(context.getKeyStorePath());
            // Removing the old store lets keytool start from an empty file instead of meeting an
            // existing "jetty" entry.
            if (keyStoreFile.exists()) {
                System.out.println("Existing keystore " + context.getKeyStorePath() + " deleted.");
                keyStoreFile.delete();
            }

            System.out.println("Generating keystore...");
            String[] keytoolArgs = new String[]{
                    "keytool",
                    "-genkey",
                    "-keyalg",
                    keyAlgorithm,
                    "-keystore",
                    context.getKeyStorePath(),
                    "-storepass",
                    context.getKeyStorePassword(),
                    "-alias",
                    keyStoreKeyAlias,
                    "-keypass",
                    context.getKeyStoreKeyPassword(),
                    "-validity",
                    "366",
                    "-dname",
                    dname,
            };

            Process p = Runtime.getRuntime().exec(keytoolArgs);
            // Both output streams are drained on their own threads so the child process cannot
            // stall on a full pipe while waitFor is blocking.
            Thread outputThread =
                    new Thread(new InputStreamToOutputStream(p.getInputStream(), System.out));
            outputThread.start();
            Thread errorThread =
                    new Thread(new InputStreamToOutputStream(p.getErrorStream(), System.err));
            errorThread.start();
            int exitValue;
            try {
                exitValue = p.waitFor();
            } catch (InterruptedException exc) {
                // An interrupt is turned into an IOException so it ends in the same warning as
                // other failures.
                throw new IOException(exc.toString());
            }

            // Any non-zero exit from keytool counts as failure.
            if (exitValue != 0)
                throw new IOException("keytool exited with status code " + exitValue);

            System.out.println("Keystore generated.");

        } catch (IOException exc) {
            // Keystore failures only print a warning; setup continues and repository
            // initialization still runs.
            System.err
                    .println("WARNING: Could not generate keystore keystore.jks: " + exc.toString());
        }
    }

    /**
     * Copies one stream to the other until its end; copy errors are dropped so a broken stream
     * just ends the thread.
     */
    private static class InputStreamToOutputStream implements Runnable {
        private InputStream in;

        private OutputStream out;

        public InputStreamToOutputStream(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        @Override
        public void run() {
            try {
                IOUtils.copy(in, out);
            } catch (IOException ignore) {
            }
        }
    }


    /**
     * Destroys any existing repository data, then starts a repository on the recreated directory
     * with the classpath configuration, applies the Deployit set-up to it and shuts it down.
     */
    private void initializeJcrRepository(final SetupContext context) {
        Resource homeDirResource = resolveRepositoryHome(context);

        cleanUpAndReinitializeRepositoryHome(homeDirResource);

        JackrabbitRepositoryFactoryBean repositoryFactoryBean = new JackrabbitRepositoryFactoryBean();
        repositoryFactoryBean.setConfiguration(new ClassPathResource("jackrabbit-repository.xml"));
        repositoryFactoryBean.setHomeDir(homeDirResource);
        repositoryFactoryBean.setCreateHomeDirIfNotExists(true);

        try {
            // Spring's InitializingBean callback is called by hand since no container manages this
            // bean; any failure aborts setup with an unchecked exception.
            repositoryFactoryBean.afterPropertiesSet();
        } catch (Exception exc) {
            throw new RuntimeException("Cannot initialize JCR repository", exc);
        }

        repositoryFactoryBean.configureJcrRepositoryForDeployit();
        repositoryFactoryBean.destroy();

        System.out.println("JCR repository initialized.");

        // The recovery file is deleted only after the repository has been rebuilt.
        deleteTaskRecoveryFile();

    }

    private Resource resolveRepositoryHome(final SetupContext context) {
        Resource homeDirResource;
        if (context.getJcrRepositoryPath().startsWith(FILE_URL_PREFIX)) {
            try {
                homeDirResource = new UrlResource(context.getJcrRepositoryPath());
            } catch (MalformedURLException e) {
                throw new RuntimeException("JCR Repository path is a malformed url. " + context.getJcrRepositoryPath());
            }
        } else {
            homeDirResource = new FileSystemResource(context.getJcrRepositoryPath());
        }
        return homeDirResource;
    }

    /**
     * Deletes the whole directory tree recursively, then recreates the empty directory along with
     * any missing parents.
     */
    private void cleanUpAndReinitializeRepositoryHome(Resource repoHomeResource) {
        File repositoryHome = null;
        try {
            repositoryHome = repoHomeResource.getFile();
        } catch (IOException e) {
            throw new RuntimeIOException("Problem resolving absolute path to JCR repository at " + repoHomeResource.getDescription(), e);
        }
        if (repositoryHome.exists()) {
            System.out.println("Deleting JCR repository at " + repositoryHome);
            try {
                FileUtils.deleteDirectory(repositoryHome);
            } catch (IOException exc) {
                throw new RuntimeIOException("Cannot delete JCR repository at " + repositoryHome, exc);
            }
        }

        System.out.println("Creating JCR repository at " + repositoryHome);
        repositoryHome.mkdirs();
    }

    private void deleteTaskRecoveryFile() {
        // Looked up relative to the working directory.
        File taskRecoveryFile = new File("recovery.dat");
        if (taskRecoveryFile.exists()) {
            if (taskRecoveryFile.delete()) {
                System.out.println("Task recovery file deleted");
            } else {
                System.err.println("Couldn't delete the task recovery file");
            }
        }

    }


    private void printEmptyLine() {
        System.out.println("");
    }

    /**
     * Returns the trimmed line; a null from readLine, meaning input has ended, is treated like the
     * exit keyword so closed input exits with status 1 instead of looping.
     */
    private String read() {
        try {
            final String line = stdin.readLine();
            final String value = line == null ? EXITSETUP_KEYWORD : line.trim();
            if (EXITSETUP_KEYWORD.equals(value)) {
                System.out.println("Exiting setup.");
                System.exit(1);
            }
            return value;
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Repeats until the answer is empty (the default), or "yes" or "no" in any case.
     */
    private boolean getBooleanResponse(boolean defaultValue) {
        final String prompt = determinePrompt(defaultValue ? "yes" : "no");

        while (true) {
            System.out.print(prompt);
            String value = read();

            if (value.equals("")) {
                return defaultValue;
            } else if (value.equalsIgnoreCase("yes")) {
                return true;
            } else if (value.equalsIgnoreCase("no")) {
                return false;
            } else {
                System.out.println("Illegal value specified, type yes or no.");
            }
        }
    }

    /**
     * An empty answer takes a non-null default; with a null default it is rejected and asked
     * again.
     */
    private String getValidNotEmptyStringResponse(String defaultValue) {
        final String prompt = determinePrompt(defaultValue);

        while (true) {
            System.out.print(prompt);
            String value = read();

            if (value.equals("") && defaultValue != null) {
                value = defaultValue;
            }

            if (!value.equals("")) {
                return value;
            }

            System.out.println("Value cannot be empty.");
        }
    }

    /**
     * Asks only once; an empty answer returns the default, which may itself be empty or null.
     */
    private String getStringResponse(String defaultValue) {
        final String prompt = determinePrompt(defaultValue);
        System.out.print(prompt);
        String value = read();
        if (value.equals("")) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * For example with default 4516: Enter gives 4516, "0" and "-1" are rejected as not above 0,
     * and "abc" or a number beyond int range fails parsing and is asked again.
     */
    private int getValidIntegerResponse(int defaultValueAsAnInt) {
        String defaultValue = Integer.toString(defaultValueAsAnInt);
        final String prompt = determinePrompt(defaultValue);

        while (true) {
            System.out.print(prompt);
            String value = read();

            if (value.equals("")) {
                value = defaultValue;
            }

            try {
                int returnedValue = Integer.parseInt(value);
                if (returnedValue > 0) {
                    return returnedValue;
                }
                System.out.println("Illegal value specified. Number must be larger then 0.");
            }
            catch (NumberFormatException nfe) {
                System.out.println("Illegal value specified. Must be a number.");
            }
        }
    }

    /**
     * For example "yes" gives "[yes]: " and null gives ": ".
     */
    private String determinePrompt(String defaultValue) {
        String prompt;
        if (defaultValue != null) {
            prompt = "[" + defaultValue + "]: ";
        } else {
            prompt = ": ";
        }
        return prompt;
    }
}
