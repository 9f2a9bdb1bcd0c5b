package com.torrotro.deployit;

import com.torrotro.deployit.conversion.StringCoder;
import com.torrotro.deployit.plugin.api.utils.Strings;
import com.torrotro.deployit.util.PasswordObfuscator;

import java.io.File;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeployitConfig {

    public static final String SPRING_CTX_CFG_LOCATION_KEY = "contextConfigLocation";
    /**
     * Comma-separated list of Spring context locations; the last entry uses the classpath* prefix
     * so it may match zero or more resources.
     */
    public static final String SPRING_CONFIG = "classpath:spring/deployit-context.xml,classpath:deployit-security.xml,classpath*:hotfix-context.xml";

    public static final String DEFAULT_WEBCONTENT_PACKAGE = "web";

    public static final String DEFAULT_WEB_CONTEXT_ROOT = "/";

    public static final String DEFAULT_ADMIN_PASSWORD = "admin";

    public static final String KEY_USE_SSL = "ssl";
    public static final String KEY_SSL_PROTOCOL = "ssl.protocol";
    public static final String KEY_KEYSTORE_PATH = "keystore.path";
    public static final String KEY_KEYSTORE_PASSWORD = "keystore.password";
    public static final String KEY_KEYSTORE_KEYPASSWORD = "keystore.keypassword";
    public static final String KEY_HTTP_BIND_ADDRESS = "http.bind.address";
    public static final String KEY_HTTP_PORT = "http.port";
    public static final String KEY_HTTP_CONTEXT_ROOT = "http.context.root";
    public static final String KEY_JCR_REPOSITORY_PATH = "jcr.repository.path";
    public static final String KEY_IMPORTABLE_PACKAGES_PATH = "importable.packages.path";
    public static final String KEY_MINIMUM_THREADS = "threads.min";
    public static final String KEY_MAXIMUM_THREADS = "threads.max";
    public static final String KEY_DEFAULT_PREFIX = "default.";
    public static final String KEY_ADMIN_PASSWORD = "admin.password";
    public static final String KEY_CUSTOM_PREFIX = "custom.";


    /**
     * The two keystore password fields hold StringCoder-encoded text; only the getters decode it
     * and only the setters encode it.
     */
    protected String keyStorePath;
    protected String keyStorePassword;
    protected String keyStoreKeyPassword;
    private String httpBindAddress;
    protected int httpPort;
    private String webContextRoot = DEFAULT_WEB_CONTEXT_ROOT;
    protected String jcrRepositoryPath;
    protected String importablePackagesPath;
    protected boolean ssl;
    protected String sslProtocol;
    protected int minThreads;
    protected String adminPassword;
    /**
     * Set by load when the admin password was stored in plain text, so isDirty tells the caller
     * the file should be saved again to store it encrypted.
     */
    private boolean dirty;

    protected int maxThreads;

    /**
     * Stays true until load runs, so a caller can tell a configuration that was never read from a
     * file.
     */
    private boolean newConfiguration = true;

    /**
     * Fields whose keys are absent either become null (SSL protocol, keystore and repository
     * paths) or keep their current value (port, threads, context root); calling load twice
     * therefore mixes values only for the second group.
     */
    public void load(Properties properties) {
        // Only a case-insensitive "true" enables SSL; an absent key or any other text such as
        // "yes" gives false.
        ssl = "true".equalsIgnoreCase(properties.getProperty(KEY_USE_SSL));
        sslProtocol = properties.getProperty(KEY_SSL_PROTOCOL);
        keyStorePath = properties.getProperty(KEY_KEYSTORE_PATH);
        keyStorePassword = properties.getProperty(KEY_KEYSTORE_PASSWORD);
        keyStoreKeyPassword = properties.getProperty(KEY_KEYSTORE_KEYPASSWORD);
        // The bind address falls back to "localhost" rather than keeping a previously set value.
        httpBindAddress = properties.getProperty(KEY_HTTP_BIND_ADDRESS, "localhost");
        // parseIntSilent keeps the current value on a missing or malformed number; on a fresh
        // object httpPort is 0, which isValid then rejects.
        httpPort = parseIntSilent(properties, KEY_HTTP_PORT, httpPort);
        webContextRoot = properties.getProperty(KEY_HTTP_CONTEXT_ROOT, webContextRoot);
        minThreads = parseIntSilent(properties, KEY_MINIMUM_THREADS, minThreads);
        maxThreads = parseIntSilent(properties, KEY_MAXIMUM_THREADS, maxThreads);
        jcrRepositoryPath = properties.getProperty(KEY_JCR_REPOSITORY_PATH);
        importablePackagesPath = properties.getProperty(KEY_IMPORTABLE_PACKAGES_PATH);
        adminPassword = properties.getProperty(KEY_ADMIN_PASSWORD, DEFAULT_ADMIN_PASSWORD);
        if (PasswordObfuscator.isEncrypted(adminPassword)) {
            adminPassword = PasswordObfuscator.decrypt(adminPassword);
        } else {
            logger.info("Read plaintext password from the file, marking as dirty to save encrypted.");
            dirty = true;
        }
        // Cleared only after every field has been read.
        newConfiguration = false;
    }

    /**
     * A missing key also lands in the catch, because Integer.parseInt(null) throws
     * NumberFormatException; for example "threads.max=abc" or no threads.max at all both return
     * defaultValue.
     */
    private int parseIntSilent(Properties properties, String KEY, int defaultValue) {
        try {
            return Integer.parseInt(properties.getProperty(KEY));
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    /**
     * Writes into the given Properties without clearing it, so keys that are not written here keep
     * whatever value the object already had.
     */
    public void save(Properties properties) {
        properties.setProperty(KEY_USE_SSL, Boolean.toString(isSsl()));
        // Keystore settings are written only with SSL on; with SSL off, keystore keys already
        // present in the Properties are left as they are.
        if (isSsl()) {
            properties.setProperty(KEY_KEYSTORE_PATH, getKeyStorePath());
            // The field already holds the encoded form, so it is written without going through the
            // decoding getter.
            properties.setProperty(KEY_KEYSTORE_PASSWORD, keyStorePassword);
            properties.setProperty(KEY_KEYSTORE_KEYPASSWORD, keyStoreKeyPassword);
            // Skipped when null because a Properties value cannot be null.
            if (getSslProtocol() != null) {
                properties.setProperty(KEY_SSL_PROTOCOL, getSslProtocol());
            }
        }
        properties.setProperty(KEY_HTTP_BIND_ADDRESS, httpBindAddress);
        properties.setProperty(KEY_HTTP_PORT, Integer.toString(getHttpPort()));
        properties.setProperty(KEY_HTTP_CONTEXT_ROOT, webContextRoot);
        properties.setProperty(KEY_JCR_REPOSITORY_PATH, getJcrRepositoryPath());
        properties.setProperty(KEY_IMPORTABLE_PACKAGES_PATH, getImportablePackagesPath());
        properties.setProperty(KEY_MINIMUM_THREADS, Integer.toString(minThreads));
        properties.setProperty(KEY_MAXIMUM_THREADS, Integer.toString(maxThreads));
        // A null admin password is saved as the default "admin", always passed through
        // ensureEncrypted so the file never receives it as plain text.
        properties.setProperty(KEY_ADMIN_PASSWORD, PasswordObfuscator.ensureEncrypted(adminPassword != null ? adminPassword : DEFAULT_ADMIN_PASSWORD));
    }

    /**
     * Every check runs even after one has failed, so all problems are printed in one pass; only
     * the return value says whether the configuration is usable.
     */
    public boolean isValid() {
        boolean valid = true;
        if (isSsl()) {
            if (Strings.isBlank(getKeyStorePath())) {
                System.err.println("keystore.path must be set.");
                valid = false;
            } else if (!new File(getKeyStorePath()).exists()) {
                System.err.println("keystore.path must point to an existing keystore.");
                valid = false;
            }
        }
        // The compound &= evaluates its right side every time, which is what keeps later checks
        // running after a failure.
        valid &= checkSet(getHttpBindAddress(), KEY_HTTP_BIND_ADDRESS);
        valid &= validateThatIntIsBiggerThen(KEY_HTTP_PORT, getHttpPort(), 0);

        valid &= checkSet(getWebContextRoot(), KEY_HTTP_CONTEXT_ROOT);
        // For example "deployit" fails here while "/deployit" passes.
        if (!getWebContextRoot().startsWith("/")) {
            System.err.println(KEY_HTTP_CONTEXT_ROOT + " should start with a '/'");
            valid = false;
        }

        valid &= checkSet(getJcrRepositoryPath(), KEY_JCR_REPOSITORY_PATH);
        valid &= checkSet(getImportablePackagesPath(), KEY_IMPORTABLE_PACKAGES_PATH);

        valid &= validateThatIntIsBiggerThen(KEY_MINIMUM_THREADS, getMinThreads(), 0);
        // The comparison is strict, so maxThreads must exceed minThreads: min 5 with max 5 fails,
        // min 5 with max 6 passes.
        valid &= validateThatIntIsBiggerThen(KEY_MAXIMUM_THREADS, getMaxThreads(), getMinThreads());
        return valid;
    }

    private boolean checkSet(String value, String key) {
        if (Strings.isBlank(value)) {
            System.err.println(key + " must be set.");
            return false;

        }
        return true;
    }

    /**
     * Returns false when intToValidate is less than or equal to the bound, so a port of 0 or a
     * negative thread count is rejected.
     */
    private boolean validateThatIntIsBiggerThen(String key, int intToValidate, int shouldBeBiggerThen) {
        if (intToValidate <= shouldBeBiggerThen) {
            System.err.println(key + " is not valid, must be a number larger then " + shouldBeBiggerThen);
            return false;
        }
        return true;
    }

    public boolean isNewConfiguration() {
        return newConfiguration;
    }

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

    /**
     * Decodes on every call; the stored field stays encoded.
     */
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

    public String getHttpBindAddress() {
        return httpBindAddress;
    }

    public void setHttpBindAddress(String httpBindAddress) {
        this.httpBindAddress = httpBindAddress;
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

    public String getSslProtocol() {
        return sslProtocol;
    }

    public void setSslProtocol(String sslProtocol) {
        this.sslProtocol = sslProtocol;
    }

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

    public boolean isDirty() {
        return dirty;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    /**
     * Takes the plain-text password; save encrypts it when writing.
     */
    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    public String getWebContextRoot() {
        return webContextRoot;
    }

    public void setWebContextRoot(String webContextRoot) {
        this.webContextRoot = webContextRoot;
    }

    private static final Logger logger = LoggerFactory.getLogger(DeployitConfig.class);
}
