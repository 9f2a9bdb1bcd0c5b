/*
 * Holds the server's settings (SSL and keystore, HTTP binding, context root, thread bounds,
 * repository paths, admin password) and moves them to and from a java.util.Properties map, with
 * the KEY_ constants as the property names shared by load and save. A caller fills it with load,
 * may change values through the setters, checks them with isValid and writes them back with save.
 * load clears newConfiguration and may set dirty, which tells the caller that a save is wanted.
 * The keystore password fields hold StringCoder's encoded form, and their getters return the
 * decoded text.
 */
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
    public static final String SPRING_CONFIG = "classpath:spring/deployit-context.xml," + "classpath:deployit-security.xml,classpath*:hotfix-context.xml";
    public static final String DEFAULT_WEBCONTENT_PACKAGE = "web";
    public static final String DEFAULT_WEB_CONTEXT_ROOT = "/";
    /**
     * Used by load when admin.password is absent and by save when the field is null.
     */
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

    // Server properties
    protected String keyStorePath;
    /**
     * Stored as read from the properties or as encoded by the setter; the getter decodes only
     * values carrying the coder's prefix and returns others unchanged.
     */
    protected String keyStorePassword;
    protected String keyStoreKeyPassword;
    private String httpBindAddress;
    /**
     * Starts at 0, as do minThreads and maxThreads, so if load finds no parsable number the value
     * stays 0 and isValid rejects it.
     */
    protected int httpPort;
    /**
     * load keeps this "/" value when http.context.root is absent.
     */
    private String webContextRoot = DEFAULT_WEB_CONTEXT_ROOT;

    // JCR properties
    protected String jcrRepositoryPath;
    protected String importablePackagesPath;

    // Properties
    protected boolean ssl;
    protected String sslProtocol;

    protected int minThreads;
    protected String adminPassword;

    private static final Logger logger = LoggerFactory.getLogger(DeployitConfig.class);

    /**
     * Set only by load, and never cleared in this class.
     */
    private boolean dirty;
    protected int maxThreads;
    /**
     * True until the first call to load.
     */
    private boolean newConfiguration = true;

    /**
     * String settings whose key is missing become null, except the bind address (falls back to
     * "localhost"), the context root (keeps its current value) and the admin password (falls back
     * to the default). Numbers keep their current value when missing or unparsable.
     */
    public void load(Properties props) {
        // Only the text "true" in any letter case enables SSL; a missing key or any other text
        // gives false.
        ssl = "true".equalsIgnoreCase(props.getProperty(KEY_USE_SSL));
        sslProtocol = props.getProperty(KEY_SSL_PROTOCOL);
        keyStorePath = props.getProperty(KEY_KEYSTORE_PATH);
        keyStorePassword = props.getProperty(KEY_KEYSTORE_PASSWORD);
        keyStoreKeyPassword = props.getProperty(KEY_KEYSTORE_KEYPASSWORD);
        httpBindAddress = props.getProperty(KEY_HTTP_BIND_ADDRESS, "localhost");
        httpPort = parseIntSilent(props, KEY_HTTP_PORT, httpPort);
        webContextRoot = props.getProperty(KEY_HTTP_CONTEXT_ROOT, webContextRoot);
        minThreads = parseIntSilent(props, KEY_MINIMUM_THREADS, minThreads);
        maxThreads = parseIntSilent(props, KEY_MAXIMUM_THREADS, maxThreads);
        jcrRepositoryPath = props.getProperty(KEY_JCR_REPOSITORY_PATH);
        importablePackagesPath = props.getProperty(KEY_IMPORTABLE_PACKAGES_PATH);
        adminPassword = props.getProperty(KEY_ADMIN_PASSWORD, DEFAULT_ADMIN_PASSWORD);
        if (PasswordObfuscator.isEncrypted(adminPassword)) {
            adminPassword = PasswordObfuscator.decrypt(adminPassword);
        } else {
            logger.info("Read plaintext password from the file, marking as dirty to save encrypted.");
            this.dirty = true;
        }

        // From here on, isNewConfiguration returns false.
        newConfiguration = false;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for malformed text, so a
     * missing key and a value such as "80a" both return defaultValue; with threads.max absent and
     * maxThreads at 0, the result is 0.
     */
    private int parseIntSilent(Properties properties, String property, int defaultValue) {
        try {
            return Integer.parseInt(properties.getProperty(property));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void save(Properties props) {
        props.setProperty(KEY_USE_SSL, Boolean.toString(isSsl()));

        // Keystore and protocol keys are written only when SSL is on; when it is off, any such
        // keys already in props are left as they were.
        if (isSsl()) {
            props.setProperty(KEY_KEYSTORE_PATH, getKeyStorePath());
            // The raw field is written, so a password encoded by the setter reaches the file in
            // its encoded form.
            props.setProperty(KEY_KEYSTORE_PASSWORD, this.keyStorePassword);
            props.setProperty(KEY_KEYSTORE_KEYPASSWORD, this.keyStoreKeyPassword);
            if (getSslProtocol() != null) {
                props.setProperty(KEY_SSL_PROTOCOL, getSslProtocol());
            }
        }
        props.setProperty(KEY_HTTP_BIND_ADDRESS, httpBindAddress);
        props.setProperty(KEY_HTTP_PORT, Integer.toString(getHttpPort()));
        props.setProperty(KEY_HTTP_CONTEXT_ROOT, webContextRoot);
        props.setProperty(KEY_JCR_REPOSITORY_PATH, getJcrRepositoryPath());
        props.setProperty(KEY_IMPORTABLE_PACKAGES_PATH, getImportablePackagesPath());
        props.setProperty(KEY_MINIMUM_THREADS, Integer.toString(minThreads));
        props.setProperty(KEY_MAXIMUM_THREADS, Integer.toString(maxThreads));
        // A null admin password is replaced by the default before ensureEncrypted runs, so this
        // key is always written.
        props.setProperty(KEY_ADMIN_PASSWORD, PasswordObfuscator.ensureEncrypted(adminPassword != null ? adminPassword : DEFAULT_ADMIN_PASSWORD));
    }

    /**
     * Reports every failure on System.err rather than stopping at the first, because each `valid
     * &= ...` evaluates its check whatever valid already holds.
     */
    public boolean isValid() {
        boolean valid = true;

        if (isSsl()) {
            if (Strings.isBlank(getKeyStorePath())) {
                System.err.println(KEY_KEYSTORE_PATH + " must be set.");
                valid = false;
            } else if (!new File(getKeyStorePath()).exists()) {
                System.err.println(KEY_KEYSTORE_PATH + " must point to an existing keystore.");
                valid = false;
            }
        }

        valid &= checkSet(getHttpBindAddress(), KEY_HTTP_BIND_ADDRESS);
        valid &= validateThatIntIsBiggerThen(KEY_HTTP_PORT, getHttpPort(), 0);
        valid &= checkSet(getWebContextRoot(), KEY_HTTP_CONTEXT_ROOT);
        // For example, "app" fails here while "/app" passes.
        if (!getWebContextRoot().startsWith(DEFAULT_WEB_CONTEXT_ROOT)) {
            System.err.println(KEY_HTTP_CONTEXT_ROOT + " should start with a '/'");
            valid = false;
        }

        valid &= checkSet(getJcrRepositoryPath(), KEY_JCR_REPOSITORY_PATH);
        valid &= checkSet(getImportablePackagesPath(), KEY_IMPORTABLE_PACKAGES_PATH);
        valid &= validateThatIntIsBiggerThen(KEY_MINIMUM_THREADS, getMinThreads(), 0);
        // The bound is strict: min 4 with max 4 fails, and min 4 with max 5 passes.
        valid &= validateThatIntIsBiggerThen(KEY_MAXIMUM_THREADS, getMaxThreads(), getMinThreads());
        return valid;
    }

    /**
     * Strings.isBlank decides what counts as unset.
     */
    private boolean checkSet(final String value, final String key) {
        if (Strings.isBlank(value)) {
            System.err.println(key + " must be set.");
            return false;
        }
        return true;
    }

    private boolean validateThatIntIsBiggerThen(final String key, final int value, final int min) {
        // value equal to min fails, so port 0 is rejected and port 1 accepted.
        if (value <= min) {
            System.err.println(key + " is not valid, must be a number larger then " + min);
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
        return this.ssl;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public void setKeyStorePath(String keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    public String getKeyStorePassword() {
        return StringCoder.decode(this.keyStorePassword);
    }

    /**
     * StringCoder.encode returns prefixed input unchanged, so passing an already encoded value
     * does not encode it twice.
     */
    public void setKeyStorePassword(String password) {
        this.keyStorePassword = StringCoder.encode(password);
    }

    public String getKeyStoreKeyPassword() {
        return StringCoder.decode(this.keyStoreKeyPassword);
    }

    public void setKeyStoreKeyPassword(String password) {
        this.keyStoreKeyPassword = StringCoder.encode(password);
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

    public void setImportablePackagesPath(String importablePackagesPath) {
        this.importablePackagesPath = importablePackagesPath;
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
     * Does not set dirty; save still passes the value through ensureEncrypted.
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
}
