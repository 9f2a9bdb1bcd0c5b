/*
 * Holds the server settings that are read from and written to conf/deployit.conf, a Java
 * properties file resolved against the working directory. loadForUse() takes the shared instance
 * from getInstance() and requires the file to exist; load() then fills the fields and isValid()
 * checks them, and an Error is thrown if either step fails. load() also collects keys starting
 * with default. into a map with lowercase keys and keys starting with custom. unchanged, and
 * save() writes the fields and both maps back. Keystore passwords are held in the form
 * StringCoder.encode returns, both in the fields and in the file, and their getters decode them.
 */
package com.torrotro.deployit;

import com.torrotro.deployit.conversion.StringCoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Settings for running the Deployit server.
 */
public class DeployItConfiguration {
    public static final String SPRING_CTX_CFG_LOCATION_KEY = "contextConfigLocation";
    public static final String SPRING_CONFIG = "classpath:spring/deployit-context.xml";

    // KEYs and defaults
    public static final String DEFAULT_WEBCONTENT_PACKAGE = "web";
    public static final String DEFAULT_WEB_CONTEXT_ROOT = "/";
    public static final String KEY_USE_SSL = "ssl";
    public static final String KEY_SSL_PROTOCOL = "ssl.protocol";
    public static final String KEY_KEYSTORE_PATH = "keystore.path";
    public static final String KEY_KEYSTORE_PASSWORD = "keystore.password";
    public static final String KEY_KEYSTORE_KEYPASSWORD = "keystore.keypassword";
    public static final String KEY_HTTP_PORT = "http.port";
    public static final String KEY_JCR_REPOSITORY_PATH = "jcr.repository.path";
    public static final String KEY_IMPORTABLE_PACKAGES_PATH = "importable.packages.path";
    public static final String KEY_MINIMUM_THREADS = "threads.min";
    public static final String KEY_MAXIMUM_THREADS = "threads.max";
    public static final String KEY_DEFAULT_PREFIX = "default.";
    public static final String KEY_CUSTOM_PREFIX = "custom.";
    public static final String KEY_APACHE_HTTP_VHOST_TEMPLATE = "apache.http.vhost.template";

    /**
     * Not final, so it can be changed; the constructor reads it when building the path, and
     * loadForUse reads it again for its error messages.
     */
    public static String CONFIGURATION_FILENAME = "deployit.conf";

    private final File configFile;

    protected String keyStorePath;
    /**
     * Holds the encoded form for both password fields: load() copies the file value in unchanged
     * and save() writes the field directly, while the setters encode and the getters decode.
     */
    protected String keyStorePassword;
    protected String keyStoreKeyPassword;

    /**
     * Stays 0 until it is set or loaded, and isValid() rejects any value below 1.
     */
    protected int httpPort;
    protected String jcrRepositoryPath;
    protected String importablePackagesPath;
    /**
     * Has no key in the file, so it is neither loaded nor saved and only holds what the setter
     * puts in.
     */
    protected String administratorGroupName;
    protected boolean ssl;
    protected String sslProtocol;
    protected int minThreads;
    protected int maxThreads;
    protected String apacheHttpVhostTemplate;

    public int getMinThreads() {
        return minThreads;
    }

    public void setMinThreads(int minThreads) {
        this.minThreads = minThreads;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    /**
     * Keys here have the default. prefix removed and are lowercased; the custom map below keeps
     * full keys, prefix included.
     */
    private Map<String, String> defaults = new HashMap<String, String>();
    private Map<String, String> customProperties = new HashMap<String, String>();
    private boolean newConfiguration;
    private static DeployItConfiguration instance;

    /**
     * Synchronized lazy creation, so callers of this method share one instance; the constructor is
     * public, so separate instances can still be made.
     */
    public static synchronized DeployItConfiguration getInstance() {
        if (instance == null) {
            instance = new DeployItConfiguration();
        }
        return instance;
    }

    public DeployItConfiguration() {
        // A relative path, resolved against the working directory of the process each time it is
        // used.
        configFile = new File("conf", CONFIGURATION_FILENAME);
        newConfiguration = true;
    }

    public boolean exists() {
        return configFile.exists();
    }

    public void load() {
        Properties properties = new Properties();
        InputStream in = null;
        // A missing or unreadable file becomes a RuntimeException, and the stream is closed
        // quietly in either case.
        try {
            in = FileUtils.openInputStream(configFile);
            properties.load(in);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(in);
        }

        // Only the text true, in any letter case, turns SSL on; a missing or different value turns
        // it off.
        ssl = "true".equalsIgnoreCase(properties.getProperty(KEY_USE_SSL));
        sslProtocol = properties.getProperty(KEY_SSL_PROTOCOL);
        keyStorePath = properties.getProperty(KEY_KEYSTORE_PATH);
        keyStorePassword = properties.getProperty(KEY_KEYSTORE_PASSWORD);
        keyStoreKeyPassword = properties.getProperty(KEY_KEYSTORE_KEYPASSWORD);

        // A missing or non-numeric value keeps the current field value; for example, http.port=abc
        // leaves httpPort unchanged.
        this.httpPort = parseIntSilent(properties, KEY_HTTP_PORT, this.httpPort);

        this.minThreads = parseIntSilent(properties, KEY_MINIMUM_THREADS, this.minThreads);
        this.maxThreads = parseIntSilent(properties, KEY_MAXIMUM_THREADS, this.maxThreads);
        jcrRepositoryPath = properties.getProperty(KEY_JCR_REPOSITORY_PATH);
        importablePackagesPath = properties.getProperty(KEY_IMPORTABLE_PACKAGES_PATH);
        apacheHttpVhostTemplate = properties.getProperty(KEY_APACHE_HTTP_VHOST_TEMPLATE);

        // Both maps are emptied first so that keys removed from the file do not survive a reload.
        defaults.clear();
        customProperties.clear();
        for (Map.Entry<Object, Object> each : properties.entrySet()) {
            String key = (String) each.getKey();
            String value = (String) each.getValue();

            if (key.startsWith(KEY_DEFAULT_PREFIX)) {
                // For example default.Timeout=5 is stored as timeout -> 5, and save() writes it
                // back as default.timeout, so the case of the suffix is lost.
                defaults.put(key.substring(KEY_DEFAULT_PREFIX.length()).toLowerCase(), value);
            }
            if (key.startsWith(KEY_CUSTOM_PREFIX)) {
                customProperties.put(key, value);
            }
        }
        newConfiguration = false;
    }

    private int parseIntSilent(Properties p, String KEY, int defaultValue) {
        int tmpInt = defaultValue;
        try {
            // Integer.parseInt throws NumberFormatException both for a missing key, where
            // getProperty returns null, and for text such as 12a, so in either case the default is
            // returned.
            tmpInt = Integer.parseInt(p.getProperty(KEY));
        } catch (NumberFormatException nfe) {
        }
        return tmpInt;
    }

    public void save() {
        Properties properties = new Properties();
        properties.setProperty(KEY_USE_SSL, Boolean.toString(isSsl()));
        // Keystore and protocol keys are written only when SSL is on, so turning SSL off and
        // saving drops them from the file.
        if (isSsl()) {
            properties.setProperty(KEY_KEYSTORE_PATH, getKeyStorePath());
            // The encoded fields are written, not the getter results, so the file keeps the form
            // that load() reads back.
            properties.setProperty(KEY_KEYSTORE_PASSWORD, keyStorePassword);
            properties.setProperty(KEY_KEYSTORE_KEYPASSWORD, keyStoreKeyPassword);
            if (getSslProtocol() != null) {
                properties.setProperty(KEY_SSL_PROTOCOL, getSslProtocol());
            }
        }
        properties.setProperty(KEY_HTTP_PORT, Integer.toString(getHttpPort()));
        properties.setProperty(KEY_JCR_REPOSITORY_PATH, getJcrRepositoryPath());
        properties.setProperty(KEY_IMPORTABLE_PACKAGES_PATH, getImportablePackagesPath());
        properties.setProperty(KEY_MINIMUM_THREADS, Integer.toString(minThreads));
        properties.setProperty(KEY_MAXIMUM_THREADS, Integer.toString(maxThreads));
        // A null template is written as an empty string, so after a reload the field holds ""
        // rather than null.
        properties.setProperty(KEY_APACHE_HTTP_VHOST_TEMPLATE, apacheHttpVhostTemplate != null ? apacheHttpVhostTemplate : "");
        for (Map.Entry<String, String> each : defaults.entrySet()) {
            properties.put(KEY_DEFAULT_PREFIX + each.getKey(), each.getValue());
        }
        // Custom entries keep their custom. prefix, so they cannot overwrite the fixed keys or the
        // default. entries.
        properties.putAll(customProperties);
        OutputStream out = null;
        try {
            out = FileUtils.openOutputStream(configFile);
            properties.store(out, "Deployit configuration file.");
            // Closed explicitly so that a failure on close surfaces as an IOException;
            // closeQuietly in finally covers the error path.
            out.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Checks every rule rather than stopping at the first failure, prints one line to standard
     * error for each broken rule, and returns false if any rule failed.
     */
    public boolean isValid() {
        boolean valid = true;
        if (isSsl()) {
            if (StringUtils.isBlank(getKeyStorePath())) {
                System.err.println(KEY_KEYSTORE_PATH + " must be set.");
                valid = false;
            } else {
                if (!new File(getKeyStorePath()).exists()) {
                    System.err.println(KEY_KEYSTORE_PATH + " must point to an existing keystore.");
                    valid = false;
                }
            }
        }
        if (getHttpPort() < 1) {
            System.err.println(KEY_HTTP_PORT + " is not valid, must be a number larger then 0");
            valid = false;
        }
        if (StringUtils.isBlank(getJcrRepositoryPath())) {
            System.err.println(KEY_JCR_REPOSITORY_PATH + " must be set.");
            valid = false;
        }
        if (StringUtils.isBlank(getImportablePackagesPath())) {
            System.err.println(KEY_IMPORTABLE_PACKAGES_PATH + " must be set.");
            valid = false;
        }

        valid &= validateThatIntIsBiggerThen(KEY_MINIMUM_THREADS, getMinThreads(), 0);
        // Both comparisons are strict: threads.min must be at least 1, and with threads.min 5,
        // threads.max must be at least 6.
        valid &= validateThatIntIsBiggerThen(KEY_MAXIMUM_THREADS, getMaxThreads(), getMinThreads());

        return valid;
    }

    private boolean validateThatIntIsBiggerThen(String KEY, int intToValidate, int shouldBeBiggerThen) {
        if (!(intToValidate > shouldBeBiggerThen)) {
            System.err.println(KEY + " is not valid, must be a number larger then " + shouldBeBiggerThen);
            return false;
        }
        return true;
    }

    public static DeployItConfiguration loadForUse() {
        DeployItConfiguration configuration = DeployItConfiguration.getInstance();

        if (configuration.exists()) {
            configuration.load();
            if (!(configuration.isValid())) {
                // An Error rather than an Exception, so it passes through catch blocks that only
                // handle Exception.
                throw new Error("Configuration " + DeployItConfiguration.CONFIGURATION_FILENAME + " is not valid please run with -setup option.");
            }
        } else {
            throw new Error("Configuration " + DeployItConfiguration.CONFIGURATION_FILENAME + " does not exist, please run with -setup option before starting the server or command line interface.");
        }
        return configuration;
    }

    public boolean isNewConfiguration() {
        return newConfiguration;
    }

    public String getLocation() {
        return configFile.getAbsolutePath();
    }

    // Getters/Setters
    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public boolean isSsl() {
        return ssl;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public void setKeyStorePath(String keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    public String getKeyStorePassword() {
        return StringCoder.decode(keyStorePassword);
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = StringCoder.encode(keyStorePassword);
    }

    public String getKeyStoreKeyPassword() {
        return StringCoder.decode(keyStoreKeyPassword);
    }

    public void setKeyStoreKeyPassword(String keyStoreKeyPassword) {
        this.keyStoreKeyPassword = StringCoder.encode(keyStoreKeyPassword);
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public String getJcrRepositoryPath() {
        return jcrRepositoryPath;
    }

    public void setJcrRepositoryPath(String jcrRepositoryPath) {
        this.jcrRepositoryPath = jcrRepositoryPath;
    }

    public String getImportablePackagesPath() {
        return importablePackagesPath;
    }

    public void setImportablePackagesPath(String setImportablePackagesPath) {
        this.importablePackagesPath = setImportablePackagesPath;
    }

    /**
     * Returns the live map, so a caller's changes show up in the next save().
     */
    public Map<String, String> getDefaults() {
        return defaults;
    }

    public void setDefaults(Map<String, String> defaults) {
        // Replaces the map by reference; load() then clears and refills whichever map is set at
        // that time.
        this.defaults = defaults;
    }

    public Map<String, String> getCustomProperties() {
        return customProperties;
    }

    public void setCustomProperties(Map<String, String> customProperties) {
        this.customProperties = customProperties;
    }

    public String getAdministratorGroupName() {
        return administratorGroupName;
    }

    public void setAdministratorGroupName(String administratorGroupName) {
        this.administratorGroupName = administratorGroupName;
    }

    public String getSslProtocol() {
        return sslProtocol;
    }

    public void setSslProtocol(String sslProtocol) {
        this.sslProtocol = sslProtocol;
    }

}
